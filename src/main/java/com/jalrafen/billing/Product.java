/*
 * Describes a billable item, with its names, SKUs, prices, ownership, subscription expiry and
 * rental state, and carries it between Android components as a Parcelable, as BaseBuyActivity does
 * with its REQUESTED_PRODUCT extra. writeToParcel and CREATOR move every field in one fixed order.
 * The rental methods combine three stored values: the rental date, a start-by period in days
 * counted from it, and a watch period in hours counted from when watching began. From these they
 * produce locale-formatted deadline strings and decide whether a rental has lapsed; times are
 * epoch milliseconds, and a start time of zero means watching has not begun.
 */
package com.jalrafen.billing;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Product implements Parcelable {
    private String _name;
    public String getName() { return _name; }
    public void setName(String name) { this._name = name; }

    private String _description;
    public String getDescription() { return _description; }
    public void setDescription(String description) { this._description = description; }

    private boolean _bFree;
    public boolean isFree() { return _bFree; }
    public void setFree(boolean bFree) { this._bFree = bFree; }

    private boolean _bOwned;
    public boolean isOwned() { return _bOwned; }
    public void setOwned(boolean bOwned) { this._bOwned = bOwned; }

    private boolean _bRentable;
    public boolean isRentable() { return _bRentable; }
    public void setRentable(boolean bRentable) { this._bRentable = bRentable; }

    private boolean _bRented;
    public boolean isRented() { return _bRented; }
    public void setRented(boolean bRented) { this._bRented = bRented; }

    private String _rentalSku = "";
    public String getRentalSku() { return _rentalSku; }
    public void setRentalSku(String sku){ this._rentalSku = sku; }

    private String _purchaseSku = "";
    public String getPurchaseSku() { return _purchaseSku; }
    public void setPurchaseSku(String sku){ this._purchaseSku = sku; }

    private int _rentalPeriodDays;
    public void setRentalPeriodDays(int rentalPeriodDays) { this._rentalPeriodDays = rentalPeriodDays; }
    public int getRentalPeriodDays() { return _rentalPeriodDays; }

    private int _rentalWatchPeriodHours;
    public void setRentalWatchPeriodHours(int rentalWatchPeriodHours) { this._rentalWatchPeriodHours = rentalWatchPeriodHours; }
    public int getRentalWatchPeriodHours() { return _rentalWatchPeriodHours; }

    private boolean _bSubscription;
    public boolean isSubscription() { return _bSubscription; }
    public void setSubscription(boolean bSubscription) { this._bSubscription = bSubscription;}

    //Expiration of subscription.
    private long _expirationMS = 0;
    public long getExpirationMS() { return _expirationMS; }
    public void setExpirationMS(long expirationMS) { this._expirationMS = expirationMS; }

    private boolean _bBoughtFromAppStore;
    public boolean wasBoughtFromAppStore() { return _bBoughtFromAppStore; }
    public void setBoughtFromAppStore(boolean bBoughtFromAppStore) { this._bBoughtFromAppStore = bBoughtFromAppStore; }

    /**
     * Indicates that this product belongs to this device or app.
     */
    private boolean _bIsDeviceAppProduct;
    public boolean isDeviceAppProduct() { return _bIsDeviceAppProduct; }
    public void setDeviceAppProduct(boolean bIsDeviceAppProduct) { this._bIsDeviceAppProduct = bIsDeviceAppProduct; }

    private boolean _bIncludedWithApp;
    public boolean isIncludedWithApp() { return _bIncludedWithApp; }
    public void setIncludedWithApp(boolean bIncludedWithApp) { this._bIncludedWithApp = bIncludedWithApp; }

    private String _Id;
    public String getId() { return _Id; }
    public void setId(String Id) { this._Id = Id; }

    /**
     * True when either price is non-empty, with null counted as empty. For example, an empty
     * rental price with a purchase price of "1.99" gives true, while two empty prices give false.
     */
    public boolean hasPrice() {
        if(_rentalPrice == null || _rentalPrice.isEmpty()) {
            if(_purchasePrice == null || _purchasePrice.isEmpty())
                return false;
        }

        return true;
    }

    private String _rentalPrice = "";
    public String getRentalPrice() { return _rentalPrice; }
    public void setRentalPrice(String rentalPrice) { this._rentalPrice = rentalPrice; }

    private String _purchasePrice = "";
    public String getPurchasePrice() { return _purchasePrice; }
    public void setPurchasePrice(String purchasePrice) { this._purchasePrice = purchasePrice; }

    private String _receipt = "";
    public String getReceipt() { return _receipt; }
    public void setReceipt(String receipt) { this._receipt = receipt; }

    private String _downloadToken = "";
    public String getDownloadToken() { return _downloadToken; }
    public void setDownloadToken(String downloadToken) { this._downloadToken = downloadToken; }

    private List<String> _includedItems;
    public List<String> getIncludedItems() { return _includedItems; }
    public void setIncludedItems(List<String> includedItems) { this._includedItems = includedItems; }

    private List<String> _hideIfAnyOwnedList;
    public List<String> getHideIfAnyOwnedList() { return _hideIfAnyOwnedList; }
    public void setHideIfAnyOwnedList(List<String> hideIfAnyOwnedList) { this._hideIfAnyOwnedList = hideIfAnyOwnedList; }

    private List<String> _showIfAnyOwnedList;
    public List<String> getShowIfAnyOwnedList() { return _showIfAnyOwnedList; }
    public void setShowIfAnyOwnedList(List<String> showIfAnyOwnedList) { this._showIfAnyOwnedList = showIfAnyOwnedList; }

    //this product represents an external resource as opposed to an actual data product.
    private boolean _bExternalResource;
    public boolean isExternalResource() { return _bExternalResource; }
    public void setIsExternalResource(boolean bExternalResource) { this._bExternalResource = bExternalResource; }

    //this product should be shown in the bible purchase activity.
    private boolean _bShowInBiblePurchaseActivity;
    public boolean isShowInBiblePurchaseActivity() { return _bShowInBiblePurchaseActivity; }
    public void setShowInBiblePurchaseActivity(boolean bShow) { this._bShowInBiblePurchaseActivity = bShow; }


    /**
     * Every String field starts empty and each list starts as a new empty list; createFromParcel
     * relies on these lists, because readStringList fills the list it is given.
     */
    public Product() {
        _name = "";
        _description = "";
        _Id = "";
        _rentalPrice = "";
        _purchasePrice = "";
        _receipt = "";
        _downloadToken = "";
        _rentalSku = "";
        _purchaseSku = "";

        _includedItems = new ArrayList<>();
        _hideIfAnyOwnedList = new ArrayList<>();
        _showIfAnyOwnedList = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in CREATOR field for field. A new field has
     * to go at the same position in both, or every later value is read from the wrong offset.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getName());
        dest.writeString(this.getDescription());
        dest.writeString(this.getId());
        dest.writeString(this.getRentalPrice());
        dest.writeString(this.getPurchasePrice());
        // Booleans travel as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte((byte)(this.isFree() ? 1 : 0));
        dest.writeByte((byte)(this.isOwned() ? 1 : 0));
        dest.writeByte((byte)(this.wasBoughtFromAppStore() ? 1 : 0));
        dest.writeByte((byte)(this.isIncludedWithApp() ? 1 : 0));
        dest.writeString(this.getReceipt());
        dest.writeString(this.getDownloadToken());
        dest.writeStringList(this.getIncludedItems());
        dest.writeStringList(this.getHideIfAnyOwnedList());
        dest.writeStringList(this.getShowIfAnyOwnedList());
        dest.writeByte((byte)(this.isExternalResource() ? 1 : 0));
        dest.writeByte((byte)(this.isShowInBiblePurchaseActivity() ? 1 : 0));
        dest.writeByte((byte)(this.isSubscription() ? 1 : 0));
        dest.writeLong(this.getExpirationMS());
        dest.writeByte((byte)(this.isRentable() ? 1 : 0));
        dest.writeByte((byte)(this.isRented() ? 1 : 0));
        dest.writeInt(this.getRentalPeriodDays());
        dest.writeInt(this.getRentalWatchPeriodHours());
        dest.writeLong(this.getRentalDateMS());
        dest.writeLong(this.getRentalStartedMS());
        dest.writeString(this.getRentalSku());
        dest.writeString(this.getPurchaseSku());
        dest.writeByte((byte)(this.isDeviceAppProduct() ? 1 : 0));
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            Product prod = new Product();
            prod.setName(in.readString());
            prod.setDescription(in.readString());
            prod.setId(in.readString());
            prod.setRentalPrice(in.readString());
            prod.setPurchasePrice(in.readString());
            prod.setFree((in.readByte() != 0));
            prod.setOwned((in.readByte() != 0));
            prod.setBoughtFromAppStore((in.readByte() != 0));
            prod.setIncludedWithApp((in.readByte() != 0));
            prod.setReceipt(in.readString());
            prod.setDownloadToken(in.readString());
            // readStringList fills the list the constructor created in place, so no new list is
            // assigned.
            in.readStringList(prod.getIncludedItems());
            in.readStringList(prod.getHideIfAnyOwnedList());
            in.readStringList(prod.getShowIfAnyOwnedList());
            prod.setIsExternalResource((in.readByte() != 0));
            prod.setShowInBiblePurchaseActivity((in.readByte() != 0));
            prod.setSubscription((in.readByte() != 0));
            prod.setExpirationMS(in.readLong());
            prod.setRentable((in.readByte() != 0));
            prod.setRented((in.readByte() != 0));
            prod.setRentalPeriodDays(in.readInt());
            prod.setRentalWatchPeriodHours(in.readInt());
            // The rental date is restored before the start time because setRentalStartedMS clamps
            // against the rental date stored at that moment; in the other order, the start time
            // would be compared with zero.
            prod.setRentalDateMS(in.readLong());
            prod.setRentalStartedMS(in.readLong());
            prod.setRentalSku(in.readString());
            prod.setPurchaseSku(in.readString());
            prod.setDeviceAppProduct((in.readByte() != 0));

            return prod;
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Compares the current time with the subscription expiration, so with the default expiration
     * of 0 it always returns true.
     */
    public boolean isExpired()
    {
        return System.currentTimeMillis() >= _expirationMS;
    }
    /*
    Rental info
     */
    private long _rentedDateMS;
    public void setRentalDateMS(long MS) { this._rentedDateMS = MS; }
    public long getRentalDateMS() { return _rentedDateMS; }
    /**
     * Formats with the default locale's date and time style, and returns an empty string when the
     * product is not rented.
     */
    public String getRentedDate()
    {
        if ( isRented() )
        {
            Date date = new Date(getRentalDateMS());
            return SimpleDateFormat.getDateTimeInstance().format(date);
        }
        else
        {
            return "";
        }
    }

    private long _rentalStartedMS;
    /** Time the user began watching the rental; together with the watch period
     it determines when a started rental expires.*/
    public long getRentalStartedMS()
    {
        return _rentalStartedMS;
    }
    /**
     * Set the rental date first, because the clamp below uses whatever rental date is stored at
     * this moment. Zero passes through unchanged and marks a rental not yet started; for example,
     * a rental date of 5000 with a start of 3000 stores 5000.
     */
    public void setRentalStartedMS(long MS)
    {
        // a non-zero start time is never earlier than the rental date
        if ((MS != 0) && (MS < _rentedDateMS)) {
            MS = _rentedDateMS;
        }

        this._rentalStartedMS = MS;
    }
    public String getRentalStartedDate()
    {
        if ( isRented() && getRentalStartedMS()>0 )
        {
            Date date = new Date(getRentalStartedMS());
            return SimpleDateFormat.getDateTimeInstance().format(date);
        }
        else
        {
            return "";
        }
    }
    /**
     * Seconds left before the start-by deadline, which is the rental date plus the rental period
     * in days, clamped at zero. Both times are cut to whole seconds first. For example, a rental
     * at 1,000,000 s with a 2-day period has a deadline of 1,172,800 s, so at 1,100,000 s this
     * returns 72,800.
     */
    public long timeLeftToStartRentalSec()
    {
        long rentedSec = getRentalDateMS()/1000;
        long nowSec = System.currentTimeMillis()/1000;
        // The day count is multiplied in int arithmetic before it is added to the long, so periods
        // must stay below 24,855 days to avoid wrapping.
        long watchBySec = rentedSec+getRentalPeriodDays()*24*60*60;
        long remainingDuration = watchBySec-nowSec;
        return remainingDuration>0 ? remainingDuration : 0;
    }
    public String getRentalWatchByDate()
    {
        if ( isRented() && timeLeftToStartRentalSec()>0)
        {
            // Adding the remaining seconds to the current time rebuilds the start-by deadline,
            // less the sub-second parts dropped in the calculation. The result is empty when the
            // product is not rented or the deadline has passed.
            Date date = new Date( timeLeftToStartRentalSec() * 1000 + System.currentTimeMillis());
            return SimpleDateFormat.getDateTimeInstance().format(date);
        }
        else
        {
            return "";
        }
    }

    /**
     * Shows when a started rental's watch window closes, which is the start time plus the watch
     * hours. The result is empty when the product is not rented, not started, or that moment has
     * already passed.
     */
    public String getRentalStartedFinishDate()
    {
        if ( isRented() && getRentalStartedMS()>0)
        {
            // Computed in int before widening, so watch periods must stay at or below 596 hours;
            // both this value and finishStartedSec are milliseconds.
            long finishStartedDuration = getRentalWatchPeriodHours()*60*60*1000;
            long finishStartedSec = getRentalStartedMS() + finishStartedDuration;

            if(System.currentTimeMillis() < finishStartedSec)
            {
                Date date = new Date( finishStartedSec );
                return SimpleDateFormat.getDateTimeInstance().format(date);
            }
            else
            {
                return "";
            }
        }
        else
        {
            return "";
        }

    }
    /**
     * Builds a multi-line summary in which each date line is empty when that stage does not apply,
     * for example the started line before watching begins.
     */
    public String getRentalDates()
    {
        String rentedDate =             getRentedDate();
        String rentalStartedDate =      getRentalStartedDate();
        String watchByDate =            getRentalWatchByDate();
        String finishStartedByDate =    getRentalStartedFinishDate();

        String msg = "Rental info for " + getName() + "\n\trented: " + rentedDate +
                "\n\tstart by: " + watchByDate +
                "\n\tstarted: " + rentalStartedDate +
                "\n\tfinish if started by: " + finishStartedByDate + "\n";
        return msg;
    }
    private String toDateString(long dateMS)
    {
        Date date = new Date(dateMS);
        return SimpleDateFormat.getDateTimeInstance().format(date);
    }
    /**
     * Starts from expired and clears that only for rented products, so a product that is not
     * rented always gives true. For a started rental, the watch window is checked only while the
     * start-by deadline is still ahead; otherwise the result stays true.
     */
    public boolean isRentalExpired()
    {
        boolean bExpired = true;
        if ( isRented() )
        {
            boolean bStarted = getRentalStartedMS()>0;
            if ( bStarted )
            {
                if ( timeLeftToStartRentalSec()>0)
                {
                    long watchDurationSec = getRentalWatchPeriodHours() * 60 * 60; //watch time added to the rental start.
                    long rentalStartedSec = getRentalStartedMS() / 1000;
                    long nowMS = System.currentTimeMillis();
                    long nowSec = nowMS / 1000;

                    String _dateRentalStarted = toDateString(getRentalStartedMS());
                    String _dateNow = toDateString(nowMS);
                    String _dateWatchByDay2 = toDateString(getRentalStartedMS()+watchDurationSec*1000);


                    // For example, a rental started at 1,000,000 s with a 48-hour watch period
                    // expires once the current time passes 1,172,800 s.
                    bExpired = nowSec > rentalStartedSec + watchDurationSec;
                }
            }
            else //Not started: expired unless rented and still within the start period
            {
                // An unset rental date counts as expired; otherwise the rental lapses once no time
                // is left to start it. For example, a rental at 1,000,000 s with a 1-day period is
                // expired from 1,086,400 s on.
                bExpired = getRentalDateMS() > 0 ? timeLeftToStartRentalSec() <= 0 : true;
            }



        }
        return bExpired;
    }
}
