/*
 * Plain data holder with public fields and no methods; each field keeps its Java default of null,
 * false or zero until set.
 */
package com.jalrafen.audiobible.login;

public final class RegisteredItem {
    public String sku;				//registered SKU
    public boolean rented;
    public long rentedDateMS;
    public long expirationMS;
    public String receipt;
    public String downloadToken;

    public long rentalStartedMS;
    public long rentalExpiresMS;
    public long rentalWatchHours;
    public long rentalPeriodDays;
}
