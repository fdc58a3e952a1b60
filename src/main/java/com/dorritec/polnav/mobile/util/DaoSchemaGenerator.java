package com.dorritec.polnav.mobile.util;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

/**
 * Standalone generator run through main. The Z-prefixed upper-case strings are the table and
 * column names, so changing one changes which column the generated code names.
 */
public class DaoSchemaGenerator {
	/**
	 * Record, Favorite and Destination all name RecordAndFavoriteAndDestinationBase, and their
	 * field lists run in parallel. Favorite adds usedCount and group, and Destination adds the
	 * itinerary fields.
	 */
	private static void defineRecord(Schema schema) {
		Entity entity = schema.a("Record");
		entity.t0("RecordAndFavoriteAndDestinationBase");
		entity.u0("ZRECORD");
		entity.k("primaryKey").b("Z_PK").i();
		entity.j("ent").b("Z_ENT");
		entity.j("opt").b("Z_OPT");
		entity.n("name").b("ZNAME");
		entity.j("type").b("ZTYPE");
		entity.j("longitude").b("ZLONGITUDE");
		entity.j("latitude").b("ZLATITUDE");
		entity.j("routeLongitude").b("ZROUTELONGITUDE");
		entity.j("routeLatitude").b("ZROUTELATITUDE");
		entity.n("region").b("ZREGION");
		entity.n("province").b("ZPROVINCE");
		entity.n("highCity").b("ZHIGHCITY");
		entity.n("lowCity").b("ZLOWCITY");
		entity.n("street").b("ZSTREET");
		entity.n("crossRoad").b("ZCROSSROAD");
		entity.n("address").b("ZADDRESS");
		entity.j("houseNumber").b("ZHOUSENUMBER");
		entity.n("poi").b("ZPOI");
		entity.j("poiIconCode").b("ZPOIICONCODE");
		entity.n("city").b("ZCITY");
		entity.n("phoneNum").b("ZPHONENUM");
		entity.n("category").b("ZCATEGORY");
		entity.n("subCategory").b("ZSUBCATEGORY");
		entity.j("subCategoryEnum").b("ZSUBCATEGORYENUM");
		entity.n("picturePath").b("ZPICTUREPATH");
		entity.d("recordTime").b("ZRECORDTIME");
		entity.n("poiFullAddress").b("ZPOIFULLADDRESS");
		entity.k("localObjId").b("ZLOCALOBJID");
	}

	/**
	 * The only entity keyed on ent (Z_ENT) instead of a Z_PK column. It names no base.
	 */
	private static void definePrimaryKey(Schema schema) {
		Entity entity = schema.a("PrimaryKey");
		entity.u0("Z_PRIMARYKEY");
		entity.k("ent").b("Z_ENT").i();
		entity.n("name").b("Z_NAME");
		entity.j("parent").b("Z_SUPER");
		entity.j("max").b("Z_MAX");
	}

	/**
	 * Same fields and column strings as Record, plus usedCount (ZUSEDCOUNT) and group (ZGROUP)
	 * before poiFullAddress.
	 */
	private static void defineFavorite(Schema schema) {
		Entity entity = schema.a("Favorite");
		entity.t0("RecordAndFavoriteAndDestinationBase");
		entity.u0("ZFAVORITE");
		entity.k("primaryKey").b("Z_PK").i();
		entity.j("ent").b("Z_ENT");
		entity.j("opt").b("Z_OPT");
		entity.n("name").b("ZNAME");
		entity.j("type").b("ZTYPE");
		entity.j("longitude").b("ZLONGITUDE");
		entity.j("latitude").b("ZLATITUDE");
		entity.j("routeLongitude").b("ZROUTELONGITUDE");
		entity.j("routeLatitude").b("ZROUTELATITUDE");
		entity.n("region").b("ZREGION");
		entity.n("province").b("ZPROVINCE");
		entity.n("highCity").b("ZHIGHCITY");
		entity.n("lowCity").b("ZLOWCITY");
		entity.n("street").b("ZSTREET");
		entity.n("crossRoad").b("ZCROSSROAD");
		entity.n("address").b("ZADDRESS");
		entity.j("houseNumber").b("ZHOUSENUMBER");
		entity.n("poi").b("ZPOI");
		entity.j("poiIconCode").b("ZPOIICONCODE");
		entity.n("city").b("ZCITY");
		entity.n("phoneNum").b("ZPHONENUM");
		entity.n("category").b("ZCATEGORY");
		entity.n("subCategory").b("ZSUBCATEGORY");
		entity.j("subCategoryEnum").b("ZSUBCATEGORYENUM");
		entity.n("picturePath").b("ZPICTUREPATH");
		entity.d("recordTime").b("ZRECORDTIME");
		entity.j("usedCount").b("ZUSEDCOUNT");
		entity.j("group").b("ZGROUP");
		entity.n("poiFullAddress").b("ZPOIFULLADDRESS");
		entity.k("localObjId").b("ZLOCALOBJID");
	}

	private static void defineDbConfig(Schema schema) {
		Entity entity = schema.a("DbConfig");
		entity.t0("DbConfigBase");
		entity.u0("ZDBCONFIG");
		entity.k("primaryKey").b("Z_PK").i();
		entity.j("ent").b("Z_ENT");
		entity.j("opt").b("Z_OPT");
		entity.n("key").b("ZKEY");
		entity.n("value").b("ZVALUE");
		entity.j("mode").b("ZMODE");
		entity.n("defaultValue").b("ZDEFAULTVALUE");
	}

	/**
	 * Defines two entities. PurchaseData writes its columns as Z_NAME, Z_VERSION and so on, while
	 * Purchase writes them as ZNAME and ZTYPE, so the column string cannot be derived from the
	 * property name.
	 */
	private static void definePurchaseData(Schema schema) {
		Entity purchaseDataEntity = schema.a("PurchaseData");
		purchaseDataEntity.t0("PurchaseDataBase");
		purchaseDataEntity.u0("ZPURCHASEDATA");
		purchaseDataEntity.k("primaryKey").b("Z_PK").i();
		purchaseDataEntity.j("ent").b("Z_ENT");
		purchaseDataEntity.j("opt").b("Z_OPT");
		purchaseDataEntity.n("name").b("Z_NAME");
		purchaseDataEntity.n("version").b("Z_VERSION");
		purchaseDataEntity.d("buildDate").b("Z_BUILDDATE");
		// spaceSize and segmentSize are declared with the same call as the keys and localObjId,
		// not the one used for counts and states.
		purchaseDataEntity.k("spaceSize").b("Z_SPACESIZE");
		purchaseDataEntity.j("installedState").b("Z_INSTALLEDSTATE");
		purchaseDataEntity.j("downloadState").b("Z_DOWNLOADSTATE");
		purchaseDataEntity.n("downloadFilename").b("Z_DOWNLOADFILENAME");
		purchaseDataEntity.a("toUninstall").b("Z_TOUNINSTALL");
		purchaseDataEntity.k("segmentSize").b("Z_SEGMENTSIZE");

		Entity purchaseEntity = schema.a("Purchase");
		purchaseEntity.t0("PurchaseBase");
		purchaseEntity.u0("ZPURCHASE");
		purchaseEntity.k("primaryKey").b("Z_PK").i();
		purchaseEntity.j("ent").b("Z_ENT");
		purchaseEntity.j("opt").b("Z_OPT");
		purchaseEntity.n("name").b("ZNAME");
		purchaseEntity.j("type").b("ZTYPE");
		purchaseEntity.f("price").b("ZPRICE");
		purchaseEntity.j("purchased").b("ZPURCHASED");
		purchaseEntity.j("expired").b("ZEXPIRED");
		purchaseEntity.d("purchaseTime").b("ZPURCHASETIME");

		// self-referencing to-many relation: a purchase holds its child purchases
		purchaseEntity.o(purchaseEntity, purchaseEntity.k("parentPurchaseId").b("ZPARENTPURCHASEID").d()).k("purchaseList");
	}

	/**
	 * Itinerary's key column is Z_ITINERARYID, not Z_PK. hasRoute maps to Z_ZHASROUTE and
	 * avoidTrafficBottleneck maps to Z_TRAFFICBOTTLENECK, so neither column string follows from
	 * its property name.
	 */
	private static void defineItinerary(Schema schema) {
		Entity itineraryEntity = schema.a("Itinerary");
		itineraryEntity.t0("ItineraryBase");
		itineraryEntity.u0("ZITINERARY");
		itineraryEntity.k("primaryKey").b("Z_ITINERARYID").i();
		itineraryEntity.n("name").b("ZNAME");
		itineraryEntity.j("ent").b("Z_ENT");
		itineraryEntity.j("opt").b("Z_OPT");
		itineraryEntity.a("isCurrentItinerary").b("Z_ISCURRENTITINERARY");
		itineraryEntity.a("hasRoute").b("Z_ZHASROUTE");
		itineraryEntity.j("routeOption").b("Z_ROUTEOPTION");
		itineraryEntity.a("avoidTollRoad").b("Z_AVOIDTOLLROAD");
		itineraryEntity.a("avoidFerry").b("Z_AVOIDFERRY");
		itineraryEntity.a("avoidHighway").b("Z_AVOIDHIGHWAY");
		itineraryEntity.a("avoidMinorRoad").b("Z_AVOIDMINORROAD");
		itineraryEntity.a("avoidTrafficBottleneck").b("Z_TRAFFICBOTTLENECK");
		itineraryEntity.d("recordTime").b("ZRECORDTIME");

		// Destination has no poiIconCode column under the ZPOIICONCODE spelling. Its icon and enum
		// columns are Z_POIICONCODE and Z_SUBCATEGORYENUM, unlike Record and Favorite. Only here
		// do the custom voice columns appear.
		Entity destinationEntity = schema.a("Destination");
		destinationEntity.t0("RecordAndFavoriteAndDestinationBase");
		destinationEntity.u0("ZDESTINATION");
		destinationEntity.k("primaryKey").b("Z_PK").i();
		destinationEntity.j("ent").b("Z_ENT");
		destinationEntity.j("opt").b("Z_OPT");
		destinationEntity.n("name").b("ZNAME");
		destinationEntity.j("type").b("ZTYPE");
		destinationEntity.j("longitude").b("ZLONGITUDE");
		destinationEntity.j("latitude").b("ZLATITUDE");
		destinationEntity.j("routeLongitude").b("ZROUTELONGITUDE");
		destinationEntity.j("routeLatitude").b("ZROUTELATITUDE");
		// Region and Province differ in case from the region and province properties of Record and
		// Favorite, while the column strings ZREGION and ZPROVINCE are the same.
		destinationEntity.n("Region").b("ZREGION");
		destinationEntity.n("Province").b("ZPROVINCE");
		destinationEntity.n("highCity").b("ZHIGHCITY");
		destinationEntity.n("lowCity").b("ZLOWCITY");
		destinationEntity.n("street").b("ZSTREET");
		destinationEntity.n("crossRoad").b("ZCROSSROAD");
		destinationEntity.n("address").b("ZADDRESS");
		destinationEntity.j("houseNumber").b("ZHOUSENUMBER");
		destinationEntity.n("poi").b("ZPOI");
		destinationEntity.n("city").b("ZCITY");
		destinationEntity.n("phoneNum").b("ZPHONENUM");
		destinationEntity.n("category").b("ZCATEGORY");
		destinationEntity.n("subCategory").b("ZSUBCATEGORY");
		destinationEntity.n("picturePath").b("ZPICTUREPATH");
		destinationEntity.d("recordTime").b("ZRECORDTIME");
		destinationEntity.a("isArrived").b("Z_ISARRIVED");
		destinationEntity.j("order").b("Z_ORDER");
		destinationEntity.j("poiIconCode").b("Z_POIICONCODE");
		destinationEntity.j("subCategoryEnum").b("Z_SUBCATEGORYENUM");
		destinationEntity.n("poiFullAddress").b("ZPOIFULLADDRESS");
		destinationEntity.k("localObjId").b("ZLOCALOBJID");
		destinationEntity.n("customStartVoice").b("ZCUSTOMSTARTVOICE");
		destinationEntity.n("customArrivalVoice").b("ZCUSTOMARRIVALVOICE");
		// an itinerary holds its destinations through their itineraryId
		itineraryEntity.o(destinationEntity, destinationEntity.k("itineraryId").h().d()).k("destinations");
	}

	private static void defineDbAdvertising(Schema schema) {
		Entity item = schema.a("DbAdvertising");
		item.t0("DbAdvertisingBase");
		item.u0("ZDBADVERTISING");
		item.k("primaryKey").b("Z_PK").i();
		item.j("ent").b("Z_ENT");
		item.j("opt").b("Z_OPT");

		item.n("url").b("ZURL");
		item.n("language").b("ZLANGUAGE");
		item.j("type").b("ZTYPE");
		item.d("startTime").b("ZSTARTTIME");
		item.d("endTime").b("ZENDTIME");
		item.d("timestamp").b("ZTIMESTAMP");
		item.j("showCount").b("ZSHOWCOUNT");
		item.j("maxDisplayCount").b("ZMAXDISPLAYCOUNT");
		item.n("advContent").b("ZADVCONTENT");
		item.a("update").b("ZUPDATE");
		item.n("productId").b("ZPRODUCTID");
	}

	/**
	 * FreewayPayment declares timeStamp with the same call as its text fields, but dailyTimeStamp
	 * with the call used for recordTime elsewhere.
	 */
	private static void defineFreewayPayment(Schema schema) {
		Entity item = schema.a("FreewayPayment");
		item.t0("FreewayPaymentBase");
		item.u0("ZFREEWAYPAYMENT");
		item.k("primaryKey").b("Z_PK").i();
		item.j("ent").b("Z_ENT");
		item.j("opt").b("Z_OPT");

		item.f("sumOfMileage").b("ZSUMOFMILEAGE");
		item.n("timeStamp").b("ZTIMESTAMP");
		item.d("dailyTimeStamp").b("ZDAILYTIMESTAMP");
	}

	/**
	 * LogItem's data columns are bare names (NAME, VALUE, ACTION, TIME, TYPE) with no Z prefix.
	 * time is declared like the text fields, and the entity names no base.
	 */
	private static void defineLogItem(Schema schema) {
		Entity logItem = schema.a("LogItem");
		logItem.u0("ZLOGITEM");
		logItem.k("primaryKey").b("Z_PK").i();
		logItem.j("ent").b("Z_ENT");
		logItem.j("opt").b("Z_OPT");
		logItem.n("name").b("NAME");
		logItem.n("value").b("VALUE");
		logItem.n("action").b("ACTION");
		logItem.n("time").b("TIME");
		logItem.n("type").b("TYPE");
	}

	private static void defineMemberData(Schema schema) {
		Entity memberData = schema.a("MemberData");
		memberData.u0("ZMEMBERDATA");
		memberData.k("primaryKey").b("Z_PK").i();
		memberData.j("ent").b("Z_ENT");
		memberData.j("opt").b("Z_OPT");
		memberData.j("permission").b("ZPERMISSION");
		memberData.d("expireTime").b("ZEXPIRETIME");
		memberData.n("account").b("ZACCOUNT");
		memberData.n("aliasName").b("ZALIASNAME");
		memberData.n("token").b("ZTOKEN");
		memberData.n("favoriteversioncode").b("ZFAVORITEVERSIONCODE");
		memberData.n("platform").b("ZPLATFORM");
		memberData.n("name").b("ZNAME");
	}

	private static void defineBackupMetaData(Schema schema) {
		Entity backupMetaData = schema.a("BackupMetaData");
		backupMetaData.u0("ZBACKUPMETADATA");
		backupMetaData.k("primaryKey").b("Z_PK").i();
		backupMetaData.j("ent").b("Z_ENT");
		backupMetaData.j("opt").b("Z_OPT");
		backupMetaData.n("name").b("ZNAME");
		backupMetaData.n("localVersionCode").b("ZLOCALVERSIONCODE");
		backupMetaData.n("cloudVersionCode").b("ZCLOUDVERSIONCODE");
		backupMetaData.a("canUpload").b("ZCANUPLOAD");
		backupMetaData.a("canDownload").b("ZCANDOWNLOAD");
	}

	/**
	 * The property and column names diverge here: createTime maps to ZCREATEDTIME and reviewURL
	 * maps to ZWRITEREVIEWURL.
	 */
	private static void defineTripAdvisorLog(Schema schema) {
		Entity item = schema.a("TripAdvisorLog");
		item.u0("ZTRIPADVISORLOG");

		item.k("primaryKey").b("Z_PK").i();
		item.j("ent").b("Z_ENT");
		item.j("opt").b("Z_OPT");
		item.d("createTime").b("ZCREATEDTIME");
		item.n("locationID").b("ZLOCATIONID");
		item.n("name").b("ZNAME");
		item.n("reviewURL").b("ZWRITEREVIEWURL");
	}

	/**
	 * AddOnPurchaseData repeats PurchaseData's columns without spaceSize, toUninstall and
	 * segmentSize.
	 */
	private static void defineAddOnPurchaseData(Schema schema) {
		Entity addOnPurchaseData = schema.a("AddOnPurchaseData");
		addOnPurchaseData.t0("PurchaseDataBase");
		addOnPurchaseData.u0("ZADDONPURCHASEDATA");
		addOnPurchaseData.k("primaryKey").b("Z_PK").i();
		addOnPurchaseData.j("ent").b("Z_ENT");
		addOnPurchaseData.j("opt").b("Z_OPT");
		addOnPurchaseData.n("name").b("Z_NAME");
		addOnPurchaseData.n("version").b("Z_VERSION");
		addOnPurchaseData.d("buildDate").b("Z_BUILDDATE");
		addOnPurchaseData.j("installedState").b("Z_INSTALLEDSTATE");
		addOnPurchaseData.j("downloadState").b("Z_DOWNLOADSTATE");
		addOnPurchaseData.n("downloadFilename").b("Z_DOWNLOADFILENAME");
	}

	/**
	 * Voice names PurchaseDataBase but declares no ent or opt column, and it adds
	 * downloadZipVersion.
	 */
	private static void defineVoice(Schema schema) {
		Entity voice = schema.a("Voice");
		voice.t0("PurchaseDataBase");
		voice.u0("ZVOICE");
		voice.k("primaryKey").b("Z_PK").i();
		voice.n("name").b("Z_NAME");
		voice.n("version").b("Z_VERSION");
		voice.n("downloadZipVersion").b("Z_DOWNLOADZIPVERSION");
		voice.j("installedState").b("Z_INSTALLEDSTATE");
		voice.j("downloadState").b("Z_DOWNLOADSTATE");
		voice.n("downloadFilename").b("Z_DOWNLOADFILENAME");
	}

	/**
	 * ApplinkData has no ent or opt column. Its date is declared like the text fields.
	 */
	private static void defineApplinkData(Schema schema) {
		Entity applinkData = schema.a("ApplinkData");
		applinkData.u0("ZAPPLINKDATA");
		applinkData.k("primaryKey").b("Z_PK").i();
		applinkData.n("uuid").b("Z_UUID");
		applinkData.n("date").b("Z_DATE");
		applinkData.j("timeInUsed").b("Z_TIMEINUSED");
		applinkData.j("connectedCount").b("Z_CONNECTEDCOUNT");
	}

	public static void main(String args[]) throws Exception {
		// Raise the 111 whenever any table or column above changes. With greenDAO's generated
		// helper, an installed database is upgraded only when this number grows. The package
		// string is where the generated classes go.
		Schema schema = new Schema // 当前数据库的版本号
		(111, "com.dorritec.polnav.mobile.dao");
		definePrimaryKey(schema);
		defineRecord(schema);
		defineFavorite(schema);
		defineDbConfig(schema);
		definePurchaseData(schema);
		defineItinerary(schema);
		defineDbAdvertising(schema);
		defineFreewayPayment(schema);
		defineLogItem(schema);
		defineMemberData(schema);
		defineBackupMetaData(schema);
		defineTripAdvisorLog(schema);
		defineAddOnPurchaseData(schema);
		defineVoice(schema);
		defineApplinkData(schema);
		// The output path is relative to the working directory, so run this from the directory
		// that holds polnavMobileAndroid2.
		new DaoGenerator().d(schema, "./polnavMobileAndroid2/src/main/java");
	}
}
