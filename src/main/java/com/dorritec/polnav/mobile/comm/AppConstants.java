/*
 * Gathers the app's fixed values in one class of public static fields and no methods: text keys
 * and names, file names, name prefixes and suffixes, and small integer codes for other classes to
 * read. Most fields are static final String or primitive compile-time constants, which Java copies
 * into each class that reads them, so after a value changes those classes must be rebuilt too. A
 * few fields are not final, and two of them, playStoreAppUrl and signRouteResourceIds, are
 * computed when this class is initialized. A string key matches only identical text, so the value,
 * not the field name, is what other code depends on.
 */
package com.dorritec.polnav.mobile.comm;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;

/**
 * Everything here is static, so callers use AppConstants.fieldName directly and no instance holds
 * any state.
 */
public class AppConstants {

    public static final String polnavName = "polnav";
    /**
     * Key strings mix snake_case text such as bit_version with CamelCase text such as
     * FtsSearchAddress and RecordName. Each is compared as written, so the exact spelling and
     * letter case of a value must be kept when code on either side of a lookup changes.
     */
    public static final String bitVersionKey = "bit_version";
    /**
     * Not final, unlike its neighbours, so it is not a compile-time constant. Readers load its
     * current value at run time, and an assignment anywhere changes what every later reader sees.
     */
    public static String googlePremiumTestName = "Google Premium Test";
    public static final String androidName = "android";
    public static final String appShareKey = "app_share";
    /**
     * 5242880 is 5 × 1024 × 1024, so the limit is exactly 5 MiB, and a 5,242,881-byte size is one
     * byte over it. It is a long so it compares with long byte counts without a cast.
     */
    public static final long fileSizeLimitBytes = 5242880L;

    public static final String purchaseInfoUniqueNameKey = "purchase_info_unique_name";
    public static final String resultActionCodeKey = "result_action_code";

    public static final String notifyUpdateDeadlineKey = "notify_update_deadline";
    public static final String tripInfoQueryTypeKey = "trip_info_query_type";
    public static final String mapUpdateSubCancelAnnouncementKey = "map_update_sub_cancel_announcement";

    public static final String forceDownloadMapKey = "force_download_map";
    public static final String ftsSearchAddressKey = "FtsSearchAddress";

    /**
     * The value is the shortened tripAdv_longi, not the field's full word. Readers must use this
     * constant, because retyping the longer word would give a different key; tripAdvLatitudeKey
     * below is shortened the same way.
     */
    public static final String tripAdvLongitudeKey = "tripAdv_longi";

    public static final String tripAdvLatitudeKey = "tripAdv_lati";

    public static final String displayAllPoiKey = "display_all_poi";
    public static final String fromSelectPoiListKey = "from_select_poi_list";

    public static final String hintName = "Hint";
    public static final String updateName = "Update";

    public static final String primaryKey = "primary_key";
    public static final String settingTopActionBarNameKey = "setting_top_action_bar_name";
    public static final String topActionBarIdKey = "TopActionBarId";
    public static final String checkboxCheckedKey = "checkbox_checked";

    public static final String shortcutName = "Shortcut";
    public static final String quickMenuKey = "quick_menu";
    public static final String recordName = "Record";
    public static final String recordTypeKey = "RecordType";
    public static final String peripheryLongitudeKey = "PeripheryLongitude";
    public static final String peripheryLatitudeKey = "PeripheryLatitude";

    public static final String isFromDeleteKey = "is_from_delete";


    /**
     * Type values such as cargo, truck, dump_car and the two motorbike types are all lowercase.
     * String.equals is case-sensitive, so Cargo or TRUCK would not match them.
     */
    public static final String cargoType = "cargo";
    public static final String settingVehicleTypeKey = "setting_vehicle_type";
    public static final String destinationGuidanceKey = "destination_guidance";
    public static final String appVersionKey = "app_version";

    /**
     * This block, through truckTypeKeyValue, is not final. None of these fields is a compile-time
     * constant, so they cannot serve as switch case labels, and a run-time assignment to one
     * reaches every reader.
     */
    public static String customizedTruckItemNameValue = "Customized Truck Item";
    public static String n1LightTruckTypeValue = "n1_light_truck";
    public static String n2LightTruckTypeValue = "n2_light_truck";
    public static String n3LightTruckTypeValue = "n3_light_truck";
    public static String automobileWithTrailerTypeValue = "automobile_with_trailer";
    public static String tractorSemiTrailerTypeValue = "tractor_semi_trailer";
    public static String tractorFullTrailerTypeValue = "tractor_full_trailer";
    public static String truckBusTypeAValue = "truck_bus_type_a";
    public static String truckBusTypeBValue = "truck_bus_type_b";
    public static String truckBusTypeCValue = "truck_bus_type_c";
    public static String truckBusTypeDValue = "truck_bus_type_d";
    public static String dumpTruckTypeValue = "truck_type_dump";
    public static String truckUserDefinitionNameValue = "truck_user_definition";
    public static String truckN1ModeKeyValue = "truck_n1_mode";
    public static String truckTypeKeyValue = "truck_type";
    public static final String FromMemberManagerKey = "fromMemberManager";

    public static final String nameKey = "name";

    public static final String faqKey = "faq";
    public static final String mapSelectionKey = "map_selection";
    public static final String appCommentKey = "app_comment";
    public static final String fbCommentKey = "fb_comment";

    public static final String listItemAdapterContextNameKey = "list_item_adapter_context_name";

    /**
     * The value spells the word as longtitude. Any reader or writer must use this constant rather
     * than retyping the text, or the two spellings will differ and the lookup will miss.
     */
    public static final String pointLongitudeKey = "point_longtitude";

    public static final String pointLatitudeKey = "point_latitude";
    public static final String agreePageTitleIdKey = "agree_page_title_id";
    public static final String agreePageMessageIdKey = "agree_page_message_id";

    public static final String agreePageProductIdKey = "agree_page_product_id";
    public static final String agreePageNewMapSizeKey = "agree_page_new_map_size";
    public static final String setAsAlarmTypeKey = "set_as_alarm_type";


    public static final String watchConfigurationGroupKey = "watch_configuration_group";
    public static final String watchAutoIntoNavigationKey = "watch_auto_into_navigation";
    public static final String watchOptionalPoiCategoryKey = "watch_optional_poi_category";
    public static final String watchOptionalFavoriteShortcutKey = "watch_optional_favorite_shortcut";

    public static final String accountNameKey = "accountName";
    public static final String regularMotorbikesType = "regular_motorbikes";
    public static final String messageName = "Message";
    public static final String applinkExpirationKey = "applink_expiration";

    public static final String supportEmailAddress = "support_team@navapp.example";
    public static final String selectMapKey = "select_map";
    public static final String indonesianVoiceName = "Indonesian";
    /**
     * Ends in an underscore, so appending a suffix gives a full name; appending 2 gives
     * naviview_carback_2. naviview_car_ is not a prefix of this text, because the two differ at
     * the character after car, so a startsWith test on one never matches names built from the
     * other.
     */
    public static final String naviviewCarbackPrefix = "naviview_carback_";

    /**
     * The numbered keys 1 to 9 are spread through the class in the order 1, 7, 2, 8, 3, 9, 4, 5,
     * 6. All nine exist, and the order in which they are declared has no effect on their values.
     */
    public static final String truckHazardMaterial1Key = "truck_hazard_material_1";
    public static final String truckHazardMaterial7Key = "truck_hazard_material_7";

    public static final String terminalSerialNumberKey = "terminal_serial_number";
    /**
     * A one-character String rather than a char, so it can be passed wherever a String or
     * CharSequence is required, for example to String.replace(CharSequence, CharSequence).
     */
    public static final String apostrophe = "'";
    public static final String notDisplayQuickActionbarKey = "not_display_quick_actionbar";
    public static final String truckHazardMaterial2Key = "truck_hazard_material_2";
    public static final String truckHazardMaterial8Key = "truck_hazard_material_8";

    public static final String taiwaneseName = "Taiwanese";

    public static final String settingMapUpdateSubAnnouncementKey = "setting_map_update_sub_announcement";
    public static final String mapTaiwanRmKey = "map_taiwan_rm";
    public static final String chineseName = "Chinese";

    public static final String settingPrivacyDisclaimerKey = "setting_privacy_disclaimer";
    public static final String chineseClearName = "Chinese_clear";

    public static final String settingWarrantyDisclaimerKey = "setting_warranty_disclaimer";
    public static final String emergencyName = "Emergency";
    public static final String persianVoiceName = "Persian";
    public static final String elementGroupNameKey = "element_group_name";
    public static final String elementPairNameKey = "element_pair_name";
    public static final String truckHazardMaterial3Key = "truck_hazard_material_3";
    public static final String truckHazardMaterial9Key = "truck_hazard_material_9";
    public static final String navigationIconDefaultKey = "navigation_icon_default";

    /**
     * Ends in a .ct extension, as taiwanAndroidAutoSubscriptionFile does, whereas the neighbouring
     * subscription strings have no extension.
     */
    public static final String taiwanRmRttiSubscriptionFile = "taiwan_rm_rtti_sub_1y_taiwan.ct";

    public static final String taiwanSpeedCamTtsSubscription = "taiwan_speedcamtts_sub_1y";

    public static final String taiwanSpeedCamSubscription = "taiwan_speedcam_sub_1y";
    public static final String soundName = "Sound";
    public static final String truckHazardMaterial4Key = "truck_hazard_material_4";
    public static final String truckHazardMaterial5Key = "truck_hazard_material_5";

    public static final String fleetManagementServiceKey = "fleet_management_service";
    public static final String taiwanWearOsSubscription = "taiwan_wear_os_sub_1y";
    /**
     * trueFlag and falseFlag are compile-time constants, so a condition written on either is fixed
     * when the code is compiled and is not read at run time.
     */
    public static final boolean trueFlag = true;

    public static final String fleetManagementServiceEnabledKey = "fleet_management_service_enabled";

    public static final String dayNightSkinKey = "day_night_skin";

    public static final String autoZoomKey = "auto_zoom";

    public static final String freeSearchTypeKey = "free_search_type";

    public static final String sharePrefKeyUsbAccessory = "share_pref_key_usbaccessory";

    public static final String sharePrefKeyRequestPermissions = "share_pref_key_request_permissions";

    public static final String showCancelButtonKey = "show_cancel_button";
    public static final String configRealtimeTrackerKey = "config_realtime_tracker";

    /**
     * Holds the same text as soundName, so the two compare equal with equals. They are still
     * separate fields, and changing one leaves the other as it was.
     */
    public static final String soundName2 = "Sound";

    /**
     * Codes such as twoCode, nineteenCode and the later oneCode through fourHundredNinetyNineCode
     * are named after their own numbers, and this class gives them no further meaning. Check every
     * reader before changing one, because the name would then no longer match its value.
     */
    public static final int twoCode = 2;
    public static final String isttsName = "ISTTS";

    public static final String overSpeedHintKey = "over_speed_hint";
    public static final String lastSyncModeTimeKey = "last_sync_mode_time";
    public static final String isEditingWatchFavoriteShortcutKey = "is_editing_watch_favorite_shortcut";


    public static final String groupSpeedCameraHintKey = "group_speed_camera_hint";

    public static final String intervalSpeedCameraHintKey = "interval_speed_camera_hint";
    public static final String selectedHighCityIndexKey = "selected_highcity_idx";

    public static final String gpsName = "GPS";
    public static final String portableSpeedCameraHintKey = "portable_speed_camera_hint";

    public static final String checkAdvancedModeDoneKey = "check_advanced_mode_done";

    public static final String download32BitApkDisclaimerKey = "download_32_bit_apk_disclaimer";
    public static final String autoDayNightModeKey = "auto_day_night_mode";

    public static final String switchIsCheckedKey = "switch_is_checked";

    public static final String mapOrientationKey = "map_orientation";

    public static final String naviViewLayerName = "NaviViewLayer";

    public static final String provinceListKey = "province_list";
    public static final String transportationName = "Transportation";
    public static final String intentRequestCodeKey = "intent_request_code";

    public static final String businessPartnerKey = "business_partner";
    public static final String businessPartnerIdentifierKey = "business_partner_identifier";
    public static final String businessPartnerLicenseTypeKey = "business_partner_license_type";
    public static final String businessPartnerLicenseNameKey = "business_partner_license_name";
    public static final String businessPartnerExpireDateKey = "business_partner_expire_date";
    public static final String businessPartnerModelNameKey = "business_partner_model_name";

    public static final String itineraryName = "Itinerary";
    public static final String itineraryFromRouteFunctionKey = "itinerary_from_route_function";
    public static final String coordinateFormatKey = "coordinate_format";

    public static final String gpsPhotoOrientationKey = "gps_photo_orientation";

    public static final String gpsPhotoNameKey = "gps_photo_name";

    public static final String gpsPhotoFullPathKey = "gps_photo_full_path";
    public static final String routePlanKey = "route_plan";

    public static final String truckType = "truck";
    public static final String truckHeightCmKey = "truck_height_cm";
    public static final String routeMethodKey = "route_method";
    public static final String truckAxleNumKey = "truck_axle_num";
    public static final String truckWeightKgKey = "truck_weight_kg";
    public static final String truckLengthCmKey = "truck_length_cm";
    public static final String truckWidthCmKey = "truck_width_cm";
    public static final String truckHazardMaskKey = "truck_hazard_mask";
    public static final String truckReasonTypeKey = "truck_reason_type";
    public static final String truckReasonStringKey = "truck_reason_string";
    /**
     * bus_1 to bus_4 are a separate set from the truck_bus_type_a to truck_bus_type_d values
     * above. No string is shared between the two sets, so equals never matches a value from one
     * against a value from the other.
     */
    public static final String truckBusType1 = "bus_1";
    public static final String truckBusType2 = "bus_2";
    public static final String truckBusType3 = "bus_3";
    public static final String truckBusType4 = "bus_4";

    public static final String truckTrailerKey = "truck_trailer";
    public static final String truckTrailerNumKey = "truck_trailer_num";
    public static final String truckSelectedTypeKey = "truck_selected_type";
    public static final String whereToGoName = "WhereToGo";

    public static final String favoriteName = "Favorite";
    public static final String historyName = "History";
    public static final String truckStreetNameKey = "truck_street_name";
    public static final String truckDistanceStringKey = "truck_distance_string";
    public static final String routeInfoName = "RouteInfo";
    public static final String settingVolumeControlKey = "setting_volume_control";
    public static final String mapActionBarTitleKey = "map_action_bar_title";
    /**
     * favoriteTitle and emergencyTitle hold the same text as favoriteName and emergencyName. They
     * compare equal, but each pair is two independent constants.
     */
    public static final String favoriteTitle = "Favorite";
    public static final String emergencyTitle = "Emergency";
    public static final String trafficEnforcementCameraHintKey = "traffic_enforcement_camera_hint";
    public static final String appName = "App";
    public static final String fixedSpeedCameraHintKey = "fixed_speed_camera_hint";
    public static final String speedCameraDistanceKey = "speed_camera_distance";
    public static final String mapTurnDisplayIndexKey = "map_turn_display_index";
    public static final String mapTurnDisplayKey = "map_turn_display";
    public static final String voiceLanguageKey = "voice_language";
    public static final String sortSelectedKey = "sort_selected";
    public static final String unitKey = "unit";
    public static final String categorySelectedKey = "category_selected";
    public static final String rootAboutPolnavKey = "root_about_polnav";

    /**
     * Only a file name with no directory part, so a full path needs a base directory joined in
     * front of it.
     */
    public static final String polnavDatabaseFile = "PolnavDatabase.sqlite";

    public static final String naviviewCarPrefix = "naviview_car_";

    public static final String advancedModeKey = "advanced_mode";

    public static final String polnavSearchTypeKey = "polnav_search_type";
    public static final String configModeKey = "config_mode";

    public static final String configItineraryTransferKey = "config_itinerary_transfer";
    public static final String mapNaviTripInfoName = "MapNaviTripInfo";
    public static final String polnavMobileName = "PolnavMobile";

    public static final String taiwanRm3dForeverKey = "taiwan_rm_3d_forever";

    public static final String myHomeName = "MyHome";
    public static final String myOfficeName = "MyOffice";
    /**
     * The field names say partnerVip, while the string values use a different word. Lookups go by
     * the value, so keep the text unchanged; partnerVipScratchCardKey further down follows the
     * same pattern.
     */
    public static final String settingPartnerVipKey = "setting_luxgen_vip";
    public static final String partnerVipKey = "luxgen_vip";
    public static final String safeModeKey = "safe_mode";
    public static final String safeModeSpeedLimitsKey = "safe_mode_speed_limits";

    public static final String mapCatName = "Map";

    public static final String keywordSearchName = "KeywordSearch";
    public static final String intersectionZoomInKey = "intersection_zoom_in";

    public static final String isTruckModeKey = "is_truck_mode";
    /**
     * A double, so it compares directly with double latitude and longitude values without
     * conversion.
     */
    public static final double noCoordinateValue = -1.0;

    public static final String routeFunctionName = "RouteFunction";
    public static final String shoppingName = "Shopping";
    public static final String selectedMapListKey = "selected_map_list";

    public static final String businessPartnerMobileConfigKey = "business_partner_mobile_config";

    public static final String frenchVoiceName = "French";
    public static final String houseAddressName = "HouseAddress";
    public static final String cityRoadName = "CityRoad";

    public static final String coordinateName = "Coordinate";
    public static final String toggleViaductName = "ToggleViaduct";
    public static final String intersectionRoadName = "IntersectionRoad";
    public static final String tmcTrfKey = "tmc_trf";
    public static final int nineteenCode = 19;
    public static final String searchBarHintKey = "search_bar_hint";
    public static final String showHomeActionKey = "show_home_action";
    public static final String mapBestFitActionKey = "map_best_fit_action";
    public static final String mapHomeActionKey = "map_home_action";
    public static final String showBackActionKey = "show_back_action";
    public static final String mapKeyCenterPointKey = "map_key_center_point";
    /**
     * Not a compile-time constant, because it reads MobileApplication.appPackageName. It is built
     * once, when AppConstants is initialized, from whatever that field holds at that moment, and a
     * later change to that field does not show up here. Like the two page addresses after it, it
     * has no scheme, whereas faqUrl and websiteUrl start with https.
     */
    public static final String playStoreAppUrl = "play.google.com/store/apps/details?id=" + MobileApplication.appPackageName;
    public static final String facebookTaiwanUrl = "www.facebook.com/ExampleNavRegional";
    public static final String facebookOfficialUrl = "www.facebook.com/ExampleNavMain/";
    /**
     * The part after # is a fragment, which a browser resolves inside the loaded page and does not
     * send with the request.
     */
    public static final String faqUrl = "https://www.navapp.example/zh/supports/faq/#2";
    public static final String websiteUrl = "https://www.navapp.example";

    /**
     * Contains a slash, as foodDrinkName and hotelLodgeName do. If one of them is ever joined into
     * a file path, the slash will split it into directory levels.
     */
    public static final String governmentCommunityName = "Government/Community";
    public static final String selectedRoutePlanKey = "selected_route_plan";

    /**
     * Includes the leading dot, so it is appended straight to a base name: map plus .block gives
     * map.block.
     */
    public static final String blockExtension = ".block";
    public static final String alarmSoundFile = "alarm1.ogg";
    public static final String specialReleaseSoundFile = "specamrelease.ogg";
    public static final String gostratSoundFile = "gostrat.ogg";
    public static final String shortSilenceSoundFile = "short_silence.ogg";
    public static final String dcimDirectoryName = "dcim_directory";
    public static final String multiToneTxtFile = "MultiTone.txt";
    public static final String polnavMobileZipFile = "PolnavMobile.zip";
    public static final String multiToneIniFile = "MultiTone.ini";
    public static final String serviceName = "Service";
    public static final String foodDrinkName = "Food/Drink";
    public static final String hotelLodgeName = "Hotel/Lodge";
    public static final String tourismName = "Tourism";
    public static final String entertainmentName = "Entertainment";
    public static final String sportRecreationName = "Sport recreation";
    public static final String ftsSearchTypeKey = "FtsSearchType";
    public static final String ftsSearchCityKey = "FtsSearchCity";
    public static final String chineseTtsVoiceName = "ChineseTTS";
    public static final String dayNightModeKey = "day_night_mode";
    /**
     * This is the four-letter text null, not a null reference. String.valueOf on a null object and
     * string concatenation with null both produce this text, so comparing against this constant
     * catches those cases, while a check like x == null does not.
     */
    public static final String nullString = "null";
    public static final String showCheckBoxKey = "show_check_box";
    public static final String polnavMobileEraseListFile = "PolnavMobile.eraselist";
    public static final String voiceHange2Name = "Hakka2";
    public static final String voiceHange1Name = "Hakka1";
    public static final String nuanceName = "NUANCE";
    public static final String dutchVoiceName = "Dutch";
    public static final String poiPrefix = "poi_";
    public static final String selectedIndexKey = "selected_index";
    public static final String clickEventName = "Click";
    public static final String layerDisplayKey = "layer_display";
    public static final String trafficRouteBarKey = "traffic_route_bar";
    public static final String tripInfoObjectKey = "trip_info_obj";
    public static final String dumpCarType = "dump_car";

    public static final String roadCenterLayerName = "RoadCenter";
    public static final String turnListLayerName = "TurnList";
    public static final String mapViewLayerName = "MapViewLayer";
    public static final String featureViewLayerName = "FeatureViewLayer";

    /**
     * Both values are uppercase. equals accepts only ON and OFF exactly, and a lowercase on would
     * match only through equalsIgnoreCase.
     */
    public static final String offValue = "OFF";
    public static final String onValue = "ON";
    public static final int defaultModeCode = 0;
    public static final String taiwanAndroidAutoSubscriptionFile = "taiwan_android_auto_sub_1y_taiwan.ct";
    public static final String onProhibitedRoadsAlertKey = "on_prohibited_roads_alert";
    public static final String mapMultiRouteModeKey = "map_multi_route_mode";
    public static final String mapAlternativeRouteModeKey = "map_alternative_route_mode";
    public static final String carLogoKey = "car_logo";
    public static final String fromLoadingPageKey = "from_loading_page";

    /**
     * ttsChineseIstts and ttsChineseIstts2 differ only in letter case, istts against ISTTS.
     * String.equals treats them as different and equalsIgnoreCase treats them as equal, so code
     * comparing against one will not match text built from the other.
     */
    public static final String ttsChineseNuance = "tts_chinese_NUANCE";
    public static final String ttsChineseIstts = "tts_chinese_istts";
    public static final String ttsChineseIstts2 = "tts_chinese_ISTTS";

    /**
     * 1000 × 60 × 5 = 300,000 ms, which is five minutes. The product is a constant expression
     * worked out at compile time, and it fits easily in an int, whose limit is about 2.1 billion.
     */
    public static final int fiveMinuteIntervalMillis = 1000 * 60 * 5;
    public static final String vehicleTypeKey = "vehicle_type";
    public static final String taiwanRmMapForeverKey = "taiwan_rm_map_forever";
    public static final String taiwanRmMotorForeverKey = "taiwan_rm_motor_forever";
    public static final String taiwanRmJvForeverKey = "taiwan_rm_jv_forever";
    public static final String taiwanRmDrabefenForeverKey = "taiwan_rm_drabefen_forever";
    public static final String isFromItineraryShared = "isFromItineraryShared";

    public static final String seekBarProgressKey = "seek_bar_progress";

    public static final String purchaseItemTypeKey = "purchase_item_type";

    /**
     * Six entries, read by the signRoute* constants below as indexes 0 to 5. Entry 0 is 0, which
     * is never a valid Android resource id, so a caller must test for 0 before passing an entry to
     * getString, which would otherwise throw Resources.NotFoundException; signRouteNone selects
     * that slot. Adding a direction means adding an array entry and an index constant at the same
     * position.
     */
    public static final int signRouteResourceIds[] = {
            0,
            R.string.sign_route_north,
            R.string.sign_route_south,
            R.string.sign_route_east,
            R.string.sign_route_west,
            R.string.sign_route_exit,
    };

    public static final String partnerVipScratchCardKey = "luxgen_vip_scratch_card";

    public static final float defaultDialogWidthDp = 240.0F;

    public static final String showCurrentCityKey = "show_current_city";

    public static final String offRoadName = "OffRoad";

    public static final String closeNmeaKey = "close_nmea";
    public static final String avoidHighwayKey = "avoid_highway";
    public static final String avoidTollStationKey = "avoid_toll_station";
    public static final String avoidWaterwayKey = "avoid_waterway";
    public static final String avoidTrailKey = "avoid_trail";

    /**
     * Already in tel: URI form, unlike supportEmailAddress, which is a bare address with no
     * mailto: scheme. Code that needs a URI for the address must add that scheme itself.
     */
    public static final String supportTelephoneNumber = "tel:0123456789,100";

    public static final String splitScreenKey = "split_screen";

    /**
     * Multiplying a base size by 1.2f or 0.9f scales it up or down; a base of 20 gives about 24
     * and about 18. Neither float is exact in binary, so results can differ from the decimal
     * product in the last digits.
     */
    public static final float scaleFactorLarge = 1.2f;
    public static final float scaleFactorSmall = 0.9f;

    public static final String itineraryCurrentPageKey = "itinerary_current_page";

    public static final String itineraryFromLoadPageKey = "itinerary_from_load_page";

    public static final String launchFromLoadingKey = "launch_from_loading";

    public static final String sharePrefValuePreferStoragePrimary = "share_pref_value_prefer_storage_primary";

    public static final String sharePrefValuePreferStorageSecond = "share_pref_value_prefer_storage_second";

    public static final String sharePrefKeyPreferStorage = "share_pref_key_prefer_storage";

    public static final String gpsTimeKey = "gps_time";

    public static final int fourteenCode = 14;

    public static final String peripheryCategoryKey = "PeripheryCategory";
    public static final String peripherySubCategoryKey = "PeripherySubCategory";
    public static final String peripheryPoiCategoryKey = "PeripheryPOICategory";
    public static final String peripheryPoiIconCodeKey = "PeripheryPOIIconCode";
    public static final String topActionBarNameKey = "top_action_bar_name";
    public static final String freeKeyboardKey = "free_keyboard";
    public static final String inputMethodTypeKey = "input_method_type";
    public static final String onlySelectProvinceKey = "only_select_province";
    public static final String searchBarInputKey = "search_bar_input";
    public static final String voiceRecognizeSpeechKey = "voice_recognize_speech";
    public static final String selectedPoiKey = "selected_poi";
    public static final String listVehiclePrefix = "list_vehicle_";
    public static final String gpsPicturePrefix = "gps_picture_";
    public static final String selectorSuffix = "_selector";
    public static final String itineraryWaypointKey = "iti_waypoint";
    /**
     * Written as a Unicode escape that Java turns into the degree sign, so the source text holds
     * only ASCII here; quotationMark below escapes a double quote inside its literal.
     */
    public static final String degreeSign = "\u00b0";
    public static final String quotationMark = "\"";
    public static final String isEditingKey = "is_editing";
    public static final String selectPoiIndexKey = "select_poi_index";

    /**
     * None is -1, below every other reason code. There is no code 1, so the full set is -1, 0, 2,
     * 3, 4, 5.
     */
    public static final int truckReasonTypeNone = -1;
    public static final int truckReasonType0 = 0;
    public static final int truckReasonType2 = 2;
    public static final int truckReasonType3 = 3;
    public static final int truckReasonType4 = 4;
    public static final int truckReasonType5 = 5;

    /**
     * Each small group counts up from 0 with no gaps: configModeValue 0 to 3,
     * coordinateFormatValue 0 to 1, selectMapValue 0 to 2, gpsTimeValue 0 to 1 and
     * vehicleTypeValue 0 to 1. forceDownloadMapValue1 and closeNmeaValue0 stand alone.
     */
    public static final int configModeValue0 = 0;
    public static final int configModeValue1 = 1;
    public static final int configModeValue2 = 2;
    public static final int configModeValue3 = 3;
    public static final int coordinateFormatValue0 = 0;
    public static final int coordinateFormatValue1 = 1;
    public static final int selectMapValue0 = 0;
    public static final int selectMapValue1 = 1;
    public static final int selectMapValue2 = 2;
    public static final int gpsTimeValue0 = 0;
    public static final int gpsTimeValue1 = 1;
    public static final int vehicleTypeValue0 = 0;
    public static final int vehicleTypeValue1 = 1;
    public static final int forceDownloadMapValue1 = 1;
    public static final int closeNmeaValue0 = 0;

    public static final String muteKey = "mute";
    public static final String volumeKey = "volume";
    public static final String timeFormatKey = "time_format";
    public static final String iconSizeKey = "icon_size";
    public static final String routePlanStyleKey = "route_plan_style";
    public static final String overSpeedLimitsKey = "over_speed_limits";
    public static final String speedCameraHintKey = "speed_camera_hint";
    public static final String display3dKey = "display_3d";
    public static final String truckDialogTwoOptionDialogKey = "truck_dialog_two_option_dialog";
    public static final String resetToFactorySettingKey = "reset_to_factory_setting";
    public static final String warrantyDisclaimerKey = "warranty_disclaimer";
    public static final String privacyDisclaimerKey = "privacy_disclaimer";
    public static final String mapUpdateSubAnnouncementKey = "map_update_sub_announcement";
    public static final String privacyAgreeKey = "privacy_agree";
    public static final String serviceEmailKey = "service_email";
    public static final String locationProviderKey = "location_provider";
    public static final String terminateAfterAutoDisconnectKey = "terminate_after_auto_disconnect";
    public static final String truckHazardMaterial6Key = "truck_hazard_material_6";
    public static final String cameraKey = "camera";
    public static final String restaurantKey = "restaurant";
    public static final String mapNearbyParkingModeKey = "map_nearby_parking_mode";
    public static final String eventPoiSelectedKey = "event_poi_selected";

    /**
     * Three consecutive values 0 to 2; purchaseItemTypeKey above is the text key, and these are
     * the int values.
     */
    public static final int purchaseItemTypeValue0 = 0;
    public static final int purchaseItemTypeValue1 = 1;
    public static final int purchaseItemTypeValue2 = 2;

    /**
     * Seven consecutive values 0 to 6, so each one can index a seven-element array directly.
     */
    public static final int dayIndex0 = 0;
    public static final int dayIndex1 = 1;
    public static final int dayIndex2 = 2;
    public static final int dayIndex3 = 3;
    public static final int dayIndex4 = 4;
    public static final int dayIndex5 = 5;
    public static final int dayIndex6 = 6;

    /**
     * Six consecutive values 0 to 5.
     */
    public static final int orderIndex0 = 0;
    public static final int orderIndex1 = 1;
    public static final int orderIndex2 = 2;
    public static final int orderIndex3 = 3;
    public static final int orderIndex4 = 4;
    public static final int orderIndex5 = 5;

    /**
     * These start at 1, not 0, so using one directly as an array index skips slot 0.
     */
    public static final int levelIndex1 = 1;
    public static final int levelIndex2 = 2;
    public static final int levelIndex3 = 3;

    /**
     * 30 × 1000 ms, which is thirty seconds.
     */
    public static final int thirtySecondIntervalMillis = 30000;
    /**
     * valueZero and indexZero are both 0 and valueOne is 1; they are separate names for the same
     * numbers.
     */
    public static final int valueZero = 0;
    public static final int indexZero = 0;
    public static final int valueOne = 1;
    public static final boolean falseFlag = false;

    public static final int contactOptionIndex0 = 0;
    public static final int contactOptionIndex1 = 1;
    /**
     * Success is 0 and failure is -1, so a test like result < 0 picks out failure, and any other
     * non-zero value matches neither constant.
     */
    public static final int resultSuccess = 0;
    public static final int resultFailure = -1;

    // Indices into signRouteResourceIds
    public static final int signRouteNone = 0;
    public static final int signRouteNorth = 1;
    public static final int signRouteSouth = 2;
    public static final int signRouteEast = 3;
    public static final int signRouteWest = 4;
    public static final int signRouteExit = 5;

    /**
     * The Record keys, like recordTypeKey and the Periphery keys above, use CamelCase values.
     * recordAddressKey's text is shortened to RecordAddr, so match it through this constant and
     * not through the spelled-out word.
     */
    public static final String recordNameKey = "RecordName";
    public static final String recordAddressKey = "RecordAddr";
    public static final String recordPhoneKey = "RecordPhone";
    public static final String recordHighCityKey = "RecordHighCity";
    public static final String recordLowCityKey = "RecordLowCity";
    public static final String recordLongitudeKey = "RecordLongitude";
    public static final String recordLatitudeKey = "RecordLatitude";
    public static final String recordCityKey = "RecordCity";
    public static final String recordLocalObjectIdKey = "RecordLocalObjectId";
    public static final String mapChinaEmgKey = "map_china_emg";
    public static final String taiwanRm3dCityModelForeverKey = "taiwan_rm_3d_city_model_forever";
    public static final String taiwanRmMotorTrialKey = "taiwan_rm_motor_trial";
    public static final String ttsChineseNuanceSubscription = "tts_chinese_nuance_sub_1y";
    public static final String taiwanMapUpdateSubscription = "taiwan_map_update_sub_1y";

    /**
     * Five consecutive values 0 to 4.
     */
    public static final int naviviewCarIndex0 = 0;
    public static final int naviviewCarIndex1 = 1;
    public static final int naviviewCarIndex2 = 2;
    public static final int naviviewCarIndex3 = 3;
    public static final int naviviewCarIndex4 = 4;

    public static final String hugeHeavyMotorbikesType = "huge_heavy_motorbikes";
    public static final String anonymousRoadKey = "anonymous_road";
    public static final String offRoadKey = "off_road";
    public static final String appDisplayName = "Polnav mobile";

    public static final int oneHundredThousandCode = 100000;
    public static final int oneCode = 1;
    public static final int twentyCode = 20;
    public static final int twentyOneCode = 21;
    public static final int twentyTwoCode = 22;
    public static final int twentyThreeCode = 23;
    public static final int twoHundredCode = 200;
    public static final int fourHundredNinetyNineCode = 499;

    /**
     * Begins with an underscore, so it is appended to a name: icon plus _blank gives icon_blank.
     * selectorSuffix works the same way.
     */
    public static final String blankSuffix = "_blank";
    /**
     * Lowercase, unlike the capitalised names such as Chinese or Taiwanese. A comparison with
     * equals would not match China or USA.
     */
    public static final String chinaName = "china";
    public static final String usaName = "usa";

    /**
     * Four consecutive values 0 to 3; tripInfoQueryTypeKey near the top is the text key, and these
     * are the int values.
     */
    public static final int tripInfoQueryType0 = 0;
    public static final int tripInfoQueryType1 = 1;
    public static final int tripInfoQueryType2 = 2;
    public static final int tripInfoQueryType3 = 3;

    public static final String configName = "Config";
    public static final String speedCameraName = "SpeedCamera";
    public static final String ttsName = "TTS";
    public static final String taiwanRmName = "Taiwan_RM";
    public static final String logName = "LOG";
    public static final String sdlName = "SDL";
    public static final String nearbyName = "Nearby";
    public static final String phoneNumberName = "PhoneNumber";
    public static final String offRouteName = "OffRoute";
    public static final String broadcastEventReportKey = "broadcast_event_report";
    public static final String agreePageMessagePrefix = "agree_page_message_";

    /**
     * Five consecutive values 0 to 4.
     */
    public static final int agreePageType0 = 0;
    public static final int agreePageType1 = 1;
    public static final int agreePageType2 = 2;
    public static final int agreePageType3 = 3;
    public static final int agreePageType4 = 4;

    public static final int preferStoragePrimaryIndex = 0;
    public static final int preferStorageSecondIndex = 1;

    /**
     * The codes run 1 to 10 with no gaps, and none of them is 0, so 0 never matches a category
     * here.
     */
    public static final int transportationCategoryCode = 1;
    public static final int shoppingCategoryCode = 2;
    public static final int sportRecreationCategoryCode = 3;
    public static final int entertainmentCategoryCode = 4;
    public static final int tourismCategoryCode = 5;
    public static final int foodDrinkCategoryCode = 6;
    public static final int governmentCommunityCategoryCode = 7;
    public static final int emergencyCategoryCode = 8;
    public static final int hotelLodgeCategoryCode = 9;
    public static final int serviceCategoryCode = 10;

    public static final String englishVoiceName = "English";

    /**
     * Four consecutive values 0 to 3.
     */
    public static final int soundFileIndex0 = 0;
    public static final int soundFileIndex1 = 1;
    public static final int soundFileIndex2 = 2;
    public static final int soundFileIndex3 = 3;

    /**
     * The three values are distinct, and 70203 to 70207 have no constant here, so a new code in
     * that range does not collide with these.
     */
    public static final int requestCode70201 = 70201;
    public static final int requestCode70202 = 70202;
    public static final int requestCode70208 = 70208;

    /**
     * The four status values are distinct from each other and from statusCodeDefault, which is 0.
     */
    public static final int statusCode909001 = 909001;
    public static final int statusCode909002 = 909002;
    public static final int statusCode909003 = 909003;
    public static final int statusCode903014 = 903014;
    public static final int statusCodeDefault = 0;

    public static final int truckTypeCode0 = 0;
    public static final int truckTypeCode1 = 1;
    public static final int truckTypeCode2 = 2;
    public static final int truckTypeCode3 = 3;
    public static final int truckTypeCode4 = 4;
    public static final int truckTypeCode5 = 5;
    public static final int truckTypeCode6 = 6;
    public static final int truckTypeCode7 = 7;
    public static final int truckTypeCode8 = 8;
    public static final int truckTypeCode9 = 9;
    public static final int truckTypeCode10 = 10;
    /**
     * Declared between 10 and 11, which has no effect on the value. Codes 12 to 14 have no
     * constant here.
     */
    public static final int truckTypeCode15 = 15;
    public static final int truckTypeCode11 = 11;

    /**
     * Nine keys, a separate set from the numbered truck_hazard_material keys; the two sets share
     * no string.
     */
    public static final String truckHazardousMaterialsExplosivesKey = "truck_hazardous_materials_explosives";
    public static final String truckHazardousMaterialsGasKey = "truck_hazardous_materials_gas";
    public static final String truckHazardousMaterialsFlammableKey = "truck_hazardous_materials_flammable";
    public static final String truckHazardousMaterialsFlammableSolidKey = "truck_hazardous_materials_flammable_solid";
    public static final String truckHazardousMaterialsOrganicKey = "truck_hazardous_materials_organic";
    public static final String truckHazardousMaterialsPoisonKey = "truck_hazardous_materials_poison";
    public static final String truckHazardousMaterialsRadioactiveKey = "truck_hazardous_materials_radioactive";
    public static final String truckHazardousMaterialsCorrosiveKey = "truck_hazardous_materials_corrosive";
    public static final String truckHazardousMaterialsOtherKey = "truck_hazardous_materials_other";

    /**
     * Five consecutive values 0 to 4.
     */
    public static final int truckOptionIndex0 = 0;
    public static final int truckOptionIndex1 = 1;
    public static final int truckOptionIndex2 = 2;
    public static final int truckOptionIndex3 = 3;
    public static final int truckOptionIndex4 = 4;

    /**
     * Two values 0 and 1; resultActionCodeKey near the top is the text key.
     */
    public static final int resultActionCode0 = 0;
    public static final int resultActionCode1 = 1;
}
