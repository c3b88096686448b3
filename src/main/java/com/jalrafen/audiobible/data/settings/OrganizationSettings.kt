/*
 * Keeps two string profiles in a private SharedPreferences file: the current organization and a
 * fallback default organization. It also builds the app's DynamicMenu from them. All state lives
 * in the companion object, whose init runs on first access: it seeds the default profile from
 * embedded resources when no default timestamp is stored, copies that profile into the current one
 * when no org ID is stored, then builds the menu. Each getter/setter pair maps onto one preference
 * key through getString/setString, which treat null and empty string as the same value. The cached
 * menu only changes when loadMenu runs, which revertToEmbeddedDefaultOrg and resetToDefaultOrg
 * both do at their end.
 */
package com.jalrafen.audiobible.data.settings

import android.content.Context

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils

import java.io.IOException

import org.json.JSONException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OrganizationSettings {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(OrganizationSettings::class.java)
        /**
         * Declared above the init block, so its null initializer runs first and loadMenu's result
         * survives. Placed after init, this initializer would run later and clear the menu that
         * init just built.
         */
        private var menu: DynamicMenu? = null

        /**
         * Relies on setString's apply() updating the in-memory preferences at once, so the reads
         * after each reset see the values just written.
         */
        init {
            // Make sure we always have some default values set for the app.
            if (getOrganizationDefaultTimestamp() == null)
                // The default timestamp serves as a marker that the default profile has been
                // seeded, so a first launch, or a later empty value, triggers the reseed.
                revertToEmbeddedDefaultOrg()
            if (getOrganizationID() == null)
                // Runs after the reseed above because resetToDefaultOrg copies from the default
                // keys, which would otherwise still be unset on a first launch.
                resetToDefaultOrg()
            loadMenu()
        }

        /**
         * Keys without "Default" hold the current organization; the Default keys hold the fallback
         * copy that resetToDefaultOrg reads from.
         */
        private const val ORG_SETTINGS = "ORG_SETTINGS"
        private const val OrgSettingsOrgID: String = "OrgSettingsOrgID"
        private const val OrgSettingsOrgName: String = "OrgSettingsOrgName"
        private const val OrgSettingsOrgDescription: String = "OrgSettingsOrgDescription"
        private const val OrgSettingsOrgSmallImage: String = "OrgSettingsOrgSmallImage"
        private const val OrgSettingsOrgTimestamp: String = "OrgSettingsOrgTimestamp"
        private const val OrgSettingsOrgDynamicMenu: String = "OrgSettingsOrgMenu"
        private const val OrgSettingsOrgDynamicMenuImage: String = "OrgSettingsOrgDynamicMenuImage"
        private const val OrgSettingsOrgPlaylist: String = "OrgSettingsOrgPlaylist"
        private const val OrgPolicyUrl: String = "policyUrl"
        private const val OrgSettingsDynamicMenuDefaultImageKey: String = "OrgSettingsDynamicMenuDefaultImageKey"
        private const val OrgSettingsDefaultAppWebPlaylistsKey: String = "OrgSettingsDefaultAppWebPlaylistsKey"
        private const val OrgSettingsDefaultOrgNameKey: String = "OrgSettingsDefaultOrgNameKey"
        private const val OrgSettingsDynamicMenuDefaultsDescription: String = "OrgSettingsDynamicMenuDefaultsDescription"
        private const val OrgSettingsDefaultOrgSmallImageKey: String = "OrgSettingsDefaultOrgSmallImageKey"
        private const val OrgSettingsDynamicMenuDefaultsTimestampKey: String = "OrgSettingsDynamicMenuDefaultsTimestampKey"
        private const val OrgSettingsDynamicMenuDefaultsKey: String = "OrgSettingsDynamicMenuDefaultsKey"
        private const val OrgSettingsDefaultBook: String = "OrgSettingsDefaultBook"
        private const val OrgSettingsUserCanChangeOrgKey = "OrgSettingsUserCanChangeOrgKey"

        /**
         * Can still be null after init if the base menu JSON failed to parse.
         */
        @JvmStatic
        val dynamicMenu: DynamicMenu?
            get() = menu


        /**
         * Return true if the user can change the current org
         */
        @JvmStatic
        fun canUserChangeOrg(): Boolean {
            // Comes from a build-time boolean resource, not from the stored preferences.
            return BibleApplication.context.resources.getBoolean(R.bool.user_can_change_org)
        }


        /**
         * Restores the default org values from the embedded resources.
         */
        @JvmStatic
        fun revertToEmbeddedDefaultOrg() {
            // Null when the raw resource can't be read; setString stores that as an empty string,
            // which later reads back as null.
            val defaultDynamicMenuText = loadMenuFromResource()
            setOrganizationDefaultName(BibleApplication.context.getString(R.string.app_name_full))

            setOrganizationDefaultDynamicMenu(defaultDynamicMenuText)

            setOrganizationDefaultDynamicMenuImageUrl("Resources")
            setOrganizationDefaultSmallImageUrl("Resources")
            // Any non-empty value here makes getOrganizationDefaultTimestamp non-null, so the init
            // check won't reseed on the next start.
            setOrganizationDefaultTimestamp("00000000")
            setOrganizationDefaultBook(null)

            loadMenu()
        }

        @JvmStatic
        fun resetToDefaultOrg() {
            // loadMenu compares against this exact, case-sensitive id to decide whether to layer
            // the org menu over the defaults.
            setOrganizationID("default")
            setOrganizationName(getOrganizationDefaultName())
            setOrganizationDescription("")
            setOrganizationSmallUrlImage(getOrganizationDefaultSmallImageUrl())
            setOrganizationDynamicMenu(getOrganizationDefaultDynamicMenu())
            setOrganizationDynamicMenuImage(getOrganizationDefaultDynamicMenuImageUrl())
            setOrganizationTimestamp(getOrganizationDefaultTimestamp())
            // revertToEmbeddedDefaultOrg never writes the default playlist URL, so this copies
            // null, stored as empty, unless setOrganizationDefaultPlaylistUrl was called earlier.
            setOrganizationPlaylistLink(getOrganizationDefaultPlaylistUrl())
            setOrganizationDefaultBook(null)

            loadMenu()
        }

        @JvmStatic
        fun loadMenu() {
            // The stored default menu wins; the embedded resource is the fallback, for example
            // when the stored default is empty.
            var jsonMenu: String? = getOrganizationDefaultDynamicMenu() ?: loadMenuFromResource()

            // A JSONException leaves menu at its last successful assignment. If the org menu fails
            // to parse, the defaults-only menu stays; if the base fails, the previous menu is
            // kept.
            try {
                menu = DynamicMenu(jsonMenu)

                // Always start with the defaults
                val loginManager: LoginManager? = Managers.get(LoginManager::class.java)
                // Without a registered LoginManager, or when logged out, only the default menu is
                // used.
                if (!(loginManager == null) && loginManager.isLoggedIn()) {
                    val orgId = getOrganizationID()
                    // getString never returns an empty string, so this check only filters a
                    // missing stored menu.
                    jsonMenu = getOrganizationDynamicMenu() ?: ""
                    if (jsonMenu.isNotEmpty()) {
                        // A null orgId compares false here, so it takes the replace branch.
                        // Example: logged in with org "default" gives DynamicMenu(orgJson,
                        // baseMenu); with org "abc" gives DynamicMenu(orgJson) alone.
                        if (orgId.equals("default", ignoreCase = false)) {
                            // The default org's menu is built on top of the embedded one
                            menu = DynamicMenu(jsonMenu, menu)
                        } else {
                            menu = DynamicMenu(jsonMenu)
                        }
                    }
                }
            } catch (ignore: JSONException) {
            }
        }

        @JvmStatic
        private fun loadMenuFromResource(): String? {
            val jsonMenu: String?
            try {
                // Reads the whole raw JSON file as a string; only IOException is caught, and it is
                // logged.
                jsonMenu = FileUtils.read(BibleApplication.context.resources.openRawResource(R.raw.dynamic_menu))
            } catch (e: IOException) {
                logger.error("Error reading dynamic menu from resources", e)
                return null
            }
            return jsonMenu
        }

        @JvmStatic
        fun isURL(imageUrl: String?): Boolean {
            return imageUrl != null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))
        }

        // Empty stored values are reported as null
        @JvmStatic
        private fun getString(key: String): String? {
            // An absent key and a stored empty string both come back as null, so callers can't
            // tell "never set" from "cleared".
            var string = BibleApplication.context.getSharedPreferences(ORG_SETTINGS,
                    Context.MODE_PRIVATE).getString(key, null)
            if (string == null || string.isNotEmpty())
                return string
            else
                return null
        }

        @JvmStatic
        private fun setString(key: String, value: String?) {
            val preferences = BibleApplication.context.getSharedPreferences(ORG_SETTINGS, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            // Null is stored as an empty string so the key stays present, yet getString still
            // reports it as null.
            editor.putString(key, value ?: "")
            // apply() updates the in-memory preferences right away and writes to disk in the
            // background, so a read right after sees the new value.
            editor.apply()
        }

        @JvmStatic
        fun getOrganizationID(): String? {
            return getString(OrgSettingsOrgID)
        }

        @JvmStatic
        fun setOrganizationID(orgID: String?) {
            setString(OrgSettingsOrgID, orgID)
        }

        @JvmStatic
        fun getOrganizationName(): String? {
            return getString(OrgSettingsOrgName)
        }

        @JvmStatic
        fun setOrganizationName(orgName: String?) {
            setString(OrgSettingsOrgName, orgName)
        }

        @JvmStatic
        fun getOrganizationDescription(): String? {
            return getString(OrgSettingsOrgDescription)
        }

        @JvmStatic
        fun setOrganizationDescription(orgDescription: String?) {
            setString(OrgSettingsOrgDescription, orgDescription)
        }

        @JvmStatic
        fun getOrganizationSmallUrlImage(): String? {
            return getString(OrgSettingsOrgSmallImage)
        }

        @JvmStatic
        fun setOrganizationSmallUrlImage(orgSmallImageUrl: String?) {
            setString(OrgSettingsOrgSmallImage, orgSmallImageUrl)
        }

        @JvmStatic
        fun getOrganizationTimestamp(): String? {
            return getString(OrgSettingsOrgTimestamp)
        }

        @JvmStatic
        fun setOrganizationTimestamp(orgTimestamp: String?) {
            setString(OrgSettingsOrgTimestamp, orgTimestamp)
        }

        @JvmStatic
        fun getOrganizationDynamicMenu(): String? {
            return getString(OrgSettingsOrgDynamicMenu)
        }

        @JvmStatic
        fun setOrganizationDynamicMenu(menu: String?) {
            setString(OrgSettingsOrgDynamicMenu, menu)
        }

        @JvmStatic
        fun getOrganizationDynamicMenuImage(): String? {
            return getString(OrgSettingsOrgDynamicMenuImage)
        }

        @JvmStatic
        fun setOrganizationDynamicMenuImage(menuImageLink: String?) {
            return setString(OrgSettingsOrgDynamicMenuImage, menuImageLink)
        }

        @JvmStatic
        fun getOrganizationPlaylistLink(): String? {
            return getString(OrgSettingsOrgPlaylist)
        }

        @JvmStatic
        fun setOrganizationPlaylistLink(playlistLink: String?) {
            return setString(OrgSettingsOrgPlaylist, playlistLink)
        }

        @JvmStatic
        fun getOrganizationPolicyLink(): String? {
            return getString(OrgPolicyUrl)
        }

        @JvmStatic
        fun setOrganizationPolicyLink(policyLink: String?) {
            return setString(OrgPolicyUrl, policyLink)
        }

        @JvmStatic
        fun getOrganizationDefaultDynamicMenuImageUrl(): String? {
            return getString(OrgSettingsDynamicMenuDefaultImageKey)
        }

        @JvmStatic
        fun setOrganizationDefaultDynamicMenuImageUrl(menuImageUrl: String?) {
            return setString(OrgSettingsDynamicMenuDefaultImageKey, menuImageUrl)
        }

        @JvmStatic
        fun getOrganizationDefaultPlaylistUrl(): String? {
            return getString(OrgSettingsDefaultAppWebPlaylistsKey)
        }

        @JvmStatic
        fun setOrganizationDefaultPlaylistUrl(playlistUrl: String?) {
            return setString(OrgSettingsDefaultAppWebPlaylistsKey, playlistUrl)
        }

        @JvmStatic
        fun getOrganizationDefaultName(): String? {
            return getString(OrgSettingsDefaultOrgNameKey)
        }

        @JvmStatic
        fun setOrganizationDefaultName(orgName: String?) {
            return setString(OrgSettingsDefaultOrgNameKey, orgName)
        }

        @JvmStatic
        fun getOrganizationDefaultDescription(): String? {
            return getString(OrgSettingsDynamicMenuDefaultsDescription)
        }

        @JvmStatic
        fun setOrganizationDefaultDescription(orgDescription: String?) {
            return setString(OrgSettingsDynamicMenuDefaultsDescription, orgDescription)
        }

        @JvmStatic
        fun getOrganizationDefaultSmallImageUrl(): String? {
            return getString(OrgSettingsDefaultOrgSmallImageKey)
        }

        @JvmStatic
        fun setOrganizationDefaultSmallImageUrl(orgSmallImageUrl: String?) {
            return setString(OrgSettingsDefaultOrgSmallImageKey, orgSmallImageUrl)
        }

        @JvmStatic
        fun getOrganizationDefaultTimestamp(): String? {
            return getString(OrgSettingsDynamicMenuDefaultsTimestampKey)
        }

        @JvmStatic
        fun setOrganizationDefaultTimestamp(orgTimestamp: String?) {
            return setString(OrgSettingsDynamicMenuDefaultsTimestampKey, orgTimestamp)
        }

        @JvmStatic
        fun getOrganizationDefaultDynamicMenu(): String? {
            return getString(OrgSettingsDynamicMenuDefaultsKey)
        }

        @JvmStatic
        fun setOrganizationDefaultDynamicMenu(menu: String?) {
            return setString(OrgSettingsDynamicMenuDefaultsKey, menu)
        }

        @JvmStatic
        fun getOrganizationDefaultBook(): String? {
            return getString(OrgSettingsDefaultBook)
        }

        @JvmStatic
        fun setOrganizationDefaultBook(book: String?) {
            return setString(OrgSettingsDefaultBook, book)
        }

    }
}
