package com.lansano.otpublishers.headless.cmp.ui.mobile.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lansano.otpublishers.headless.Internal.Helper.GroupConsentHelper
import com.lansano.otpublishers.headless.Internal.Preferences.CmpPreferences
import com.lansano.otpublishers.headless.Internal.Preferences.MultiProfilePreferences
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import com.lansano.otpublishers.headless.cmp.ui.datamodels.VendorListData
import com.lansano.otpublishers.headless.cmp.ui.mobile.fragments.DecisionVendor
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.VendorListProperty
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.UIPropertyManager
import org.json.JSONObject

/**
 * State of the phone vendor list: the IAB, Google and general vendors as the SDK holds them (staged
 * toggles included), narrowed by the purpose filter and the search text, the tab shown, and that
 * tab's consents. The fragment observes the lists and maps; every change goes through the SDK and is
 * posted again.
 */
class VendorListViewModel(application: Application) : AndroidViewModel(application) {

    val consentHelper = ConsentHelper()
    val repository = Repository(application)

    var headlessSdk: OTPublishersHeadlessSDK? = null

    /** The list type of the tab shown: "iab", "google" or "general". */
    var selectedType: String = "iab"
        private set

    /** The purpose filter (group id to group type); empty shows every vendor. */
    var filters: Map<String, String> = emptyMap()
        private set

    /** The search text: only vendors whose name holds it are listed. */
    var searchText: String = ""
        private set

    /** The screen's texts and styles. */
    val vendorListData = MutableLiveData<VendorListData>()

    val iabVendors = MutableLiveData<List<DecisionVendor>>()
    val googleVendors = MutableLiveData<List<DecisionVendor>>()
    val generalVendors = MutableLiveData<List<DecisionVendor>>()

    /** The shown tab's vendors by id. */
    val consentMap = MutableLiveData<Map<String, DecisionVendor>>()

    /** Whether every vendor of the shown tab has consent (the tab's all-vendors switch). */
    val allConsented = MutableLiveData<Boolean>()

    /** Whether the shown tab's vendors get consent switches: general vendors only when the data asks for them. */
    fun isConsentMapEnabled(): Boolean =
        selectedType != "general" ||
            repository.storage.sharedPreferencesHelper.preferences
                .getBoolean("OT_GENERAL_VENDORS_TOGGLE_CONFIGURED", false)

    /** The preference center's link text colour, "" when the data gives none. */
    fun getPcLinksTextColor(): String? = ConsentDataManager(getApplication()).getPcData().optString("PcLinksTextColor")

    /** The list types that have vendors, in tab order. */
    fun availableTypes(): List<String> =
        listOf("iab", "google", "general").filter { (headlessSdk?.getVendorListUI(it)?.length() ?: 0) > 0 }

    fun selectType(type: String) {
        selectedType = type
        load()
    }

    fun applyFilters(selected: Map<String, String>) {
        // A copy, so later changes to the caller's map do not alter the filter.
        filters = HashMap(selected)
        load()
    }

    fun search(text: String) {
        searchText = text
        load()
    }

    fun updateVendorConsent(type: String, vendorId: String, consent: Boolean) {
        headlessSdk?.updateVendorConsent(type, vendorId, consent)
        load()
    }

    /** Gives or withholds consent for every vendor the shown tab lists. */
    fun updateAllConsent(consent: Boolean) {
        // Only the vendors the tab currently lists, after filter and search, change. The lists
        // then reload once rather than per vendor.
        consentMap.value?.keys?.forEach { headlessSdk?.updateVendorConsent(selectedType, it, consent) }
        load()
    }

    /**
     * Posts the screen's texts and styles for display [mode] (11 dark): the vendor-list property of the
     * stored preference-center and vendor-list data merged with the theme.
     */
    fun loadVendorListData(mode: Int) {
        val dataManager = ConsentDataManager(getApplication())
        // Empty stored data yields an empty object; any other text must be valid JSON or the
        // constructor throws.
        val vendorData = dataManager.getVendorData().let { if (it.isEmpty()) JSONObject() else JSONObject(it) }
        val property = UIPropertyManager(getApplication())
            .getVendorListProperty(mode, dataManager.getPcData(), vendorData) ?: VendorListProperty()
        // setValue must be called on the main thread.
        vendorListData.value = VendorListData(property, CmpPreferences(getApplication()).profilePrefs.isGeneralVendorsActive)
    }

    /** Posts the three lists and the shown tab's consents. */
    fun load() {
        val lists = mapOf("iab" to iabVendors, "google" to googleVendors, "general" to generalVendors)
        // All three lists are posted, not only the shown one, so every adapter stays current when
        // tabs switch.
        lists.forEach { (type, liveData) -> liveData.value = vendorsOf(type) }
        val shown = lists.getValue(selectedType).value.orEmpty()
        consentMap.value = shown.associateBy { it.id }
        // An empty tab never counts as all consented, so its switch stays off.
        allConsented.value = shown.isNotEmpty() && shown.all { it.consent == 1 }
    }

    private fun vendorsOf(type: String): List<DecisionVendor> {
        // Without an SDK, every list is empty.
        var vendors = headlessSdk?.getVendorListUI(type) ?: JSONObject()
        if (filters.isNotEmpty()) {
            // Only the IAB and general lists apply the filter; the Google list never does. Without
            // the SDK's vendor utils, a filtered IAB list is empty.
            vendors = when (type) {
                "iab" -> headlessSdk?.getOtVendorUtils()?.getVendorsByPurpose(HashMap(filters), vendors) ?: JSONObject()
                "general" -> generalVendorsOf(vendors)
                else -> vendors
            }
        }
        val result = ArrayList<DecisionVendor>()
        val ids = vendors.keys()
        while (ids.hasNext()) {
            val id = ids.next()
            val vendor = vendors.optJSONObject(id) ?: continue
            // A vendor without consentStatus gets -1.
            result.add(DecisionVendor(id, vendor.optString("name"), vendor.optInt("consentStatus", -1), type))
        }
        // An empty search matches every name. Matching ignores case, and sorting is by lower-cased
        // name, so "apple", "Banana", "cherry" keep that order.
        return result.filter { it.name.contains(searchText, ignoreCase = true) }.sortedBy { it.name.lowercase() }
    }

    /** The general vendors linked to one of the filter's groups. */
    private fun generalVendorsOf(vendors: JSONObject): JSONObject {
        val groupHelper = GroupConsentHelper(getApplication())
        // A vendor linked to any one of the filter's groups is kept, not only one linked to all of
        // them.
        val linkedIds = filters.keys.flatMap { groupHelper.getGeneralVendorIdsForCategory(it) }.toSet()
        val result = JSONObject()
        vendors.keys().forEach { id -> if (id in linkedIds) result.put(id, vendors.get(id)) }
        return result
    }

    /** Legitimate-interest state of the stored consent. */
    class ConsentHelper {
        /** Whether a group of the active profile has a legitimate-interest choice (its LI status is not -1). */
        fun isLIEnabled(application: Application): Boolean {
            val stored = MultiProfilePreferences.active(application).getString("OT_CMP_LI_STATUS_MAP", null)
            if (stored.isNullOrEmpty()) return false
            val statuses = JSONObject(stored)
            // {"C1": -1, "C2": 0} gives true; all -1, or a missing or empty map, gives false.
            return statuses.keys().asSequence().any { statuses.optInt(it, -1) > -1 }
        }
    }

    /** Where the vendor list's settings are stored. */
    class Repository(application: Application) {
        val storage = Storage(application)
    }

    /** The default user's settings file, which holds the general-vendor flags. */
    class Storage(application: Application) {
        val sharedPreferencesHelper = PreferencesFactory(application, "OTT_DEFAULT_USER")
    }
}
