/*
 * Builds a greenDAO schema for the app's SQLite database and passes it to DaoGenerator, which
 * writes entity and DAO classes as Java source. main creates one Schema, and each define method
 * adds one or two entities to it. Each entity maps Java properties to fixed table and column
 * names, and most tables share a Long Z_PK key plus Z_ENT and Z_OPT integer columns. Several
 * entities name a superclass only as a string, and the generated classes extend it, so that class
 * must resolve from the generated package. Two to-many relations are declared: Purchase to its own
 * child purchases, and Itinerary to its Destinations.
 */
package com.dorritec.polnav.mobile.util;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

/**
 * Has only static members and is used through main; generated output depends on the order and
 * content of the define calls below.
 */
public class DaoSchemaGenerator {
	/**
	 * Maps the Record entity onto ZRECORD; its property list is the same as Favorite's except that
	 * Favorite adds usedCount and group, so a shared field edit usually belongs in both methods
	 * and in Destination.
	 */
	private static void defineRecord(Schema schema) {
		Entity entity = schema.addEntity("Record");
		entity.setSuperclass("RecordAndFavoriteAndDestinationBase");
		entity.setTableName("ZRECORD");
		// A nullable Long key on an INTEGER PRIMARY KEY column, so SQLite assigns a rowid when an
		// entity is inserted with a null key.
		entity.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		entity.addIntProperty("ent").columnName("Z_ENT");
		entity.addIntProperty("opt").columnName("Z_OPT");
		entity.addStringProperty("name").columnName("ZNAME");
		entity.addIntProperty("type").columnName("ZTYPE");
		entity.addIntProperty("longitude").columnName("ZLONGITUDE");
		entity.addIntProperty("latitude").columnName("ZLATITUDE");
		entity.addIntProperty("routeLongitude").columnName("ZROUTELONGITUDE");
		entity.addIntProperty("routeLatitude").columnName("ZROUTELATITUDE");
		entity.addStringProperty("region").columnName("ZREGION");
		entity.addStringProperty("province").columnName("ZPROVINCE");
		entity.addStringProperty("highCity").columnName("ZHIGHCITY");
		entity.addStringProperty("lowCity").columnName("ZLOWCITY");
		entity.addStringProperty("street").columnName("ZSTREET");
		entity.addStringProperty("crossRoad").columnName("ZCROSSROAD");
		entity.addStringProperty("address").columnName("ZADDRESS");
		entity.addIntProperty("houseNumber").columnName("ZHOUSENUMBER");
		entity.addStringProperty("poi").columnName("ZPOI");
		entity.addIntProperty("poiIconCode").columnName("ZPOIICONCODE");
		entity.addStringProperty("city").columnName("ZCITY");
		entity.addStringProperty("phoneNum").columnName("ZPHONENUM");
		entity.addStringProperty("category").columnName("ZCATEGORY");
		entity.addStringProperty("subCategory").columnName("ZSUBCATEGORY");
		entity.addIntProperty("subCategoryEnum").columnName("ZSUBCATEGORYENUM");
		entity.addStringProperty("picturePath").columnName("ZPICTUREPATH");
		// greenDAO stores Date properties as integer milliseconds, so queries on ZRECORDTIME
		// compare numbers, not text.
		entity.addDateProperty("recordTime").columnName("ZRECORDTIME");
		entity.addStringProperty("poiFullAddress").columnName("ZPOIFULLADDRESS");
		entity.addLongProperty("localObjId").columnName("ZLOCALOBJID");
	}

	/**
	 * Maps Z_PRIMARYKEY, the only table here keyed by Z_ENT instead of Z_PK; it has no superclass
	 * and no Z_OPT column.
	 */
	private static void definePrimaryKey(Schema schema) {
		Entity entity = schema.addEntity("PrimaryKey");
		entity.setTableName("Z_PRIMARYKEY");
		// The property named ent is the primary key here, while in the other entities ent is a
		// plain int column.
		entity.addLongProperty("ent").columnName("Z_ENT").primaryKey();
		entity.addStringProperty("name").columnName("Z_NAME");
		// The property is called parent but its column is Z_SUPER; SQL written by hand must use
		// the column name.
		entity.addIntProperty("parent").columnName("Z_SUPER");
		entity.addIntProperty("max").columnName("Z_MAX");
	}

	/**
	 * Maps ZFAVORITE with the same columns as Record plus ZUSEDCOUNT and ZGROUP, and the same
	 * superclass.
	 */
	private static void defineFavorite(Schema schema) {
		Entity entity = schema.addEntity("Favorite");
		entity.setSuperclass("RecordAndFavoriteAndDestinationBase");
		entity.setTableName("ZFAVORITE");
		entity.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		entity.addIntProperty("ent").columnName("Z_ENT");
		entity.addIntProperty("opt").columnName("Z_OPT");
		entity.addStringProperty("name").columnName("ZNAME");
		entity.addIntProperty("type").columnName("ZTYPE");
		entity.addIntProperty("longitude").columnName("ZLONGITUDE");
		entity.addIntProperty("latitude").columnName("ZLATITUDE");
		entity.addIntProperty("routeLongitude").columnName("ZROUTELONGITUDE");
		entity.addIntProperty("routeLatitude").columnName("ZROUTELATITUDE");
		entity.addStringProperty("region").columnName("ZREGION");
		entity.addStringProperty("province").columnName("ZPROVINCE");
		entity.addStringProperty("highCity").columnName("ZHIGHCITY");
		entity.addStringProperty("lowCity").columnName("ZLOWCITY");
		entity.addStringProperty("street").columnName("ZSTREET");
		entity.addStringProperty("crossRoad").columnName("ZCROSSROAD");
		entity.addStringProperty("address").columnName("ZADDRESS");
		entity.addIntProperty("houseNumber").columnName("ZHOUSENUMBER");
		entity.addStringProperty("poi").columnName("ZPOI");
		entity.addIntProperty("poiIconCode").columnName("ZPOIICONCODE");
		entity.addStringProperty("city").columnName("ZCITY");
		entity.addStringProperty("phoneNum").columnName("ZPHONENUM");
		entity.addStringProperty("category").columnName("ZCATEGORY");
		entity.addStringProperty("subCategory").columnName("ZSUBCATEGORY");
		entity.addIntProperty("subCategoryEnum").columnName("ZSUBCATEGORYENUM");
		entity.addStringProperty("picturePath").columnName("ZPICTUREPATH");
		entity.addDateProperty("recordTime").columnName("ZRECORDTIME");
		// These two columns exist only in ZFAVORITE, so code typed against the shared superclass
		// cannot reach them.
		entity.addIntProperty("usedCount").columnName("ZUSEDCOUNT");
		entity.addIntProperty("group").columnName("ZGROUP");
		entity.addStringProperty("poiFullAddress").columnName("ZPOIFULLADDRESS");
		entity.addLongProperty("localObjId").columnName("ZLOCALOBJID");
	}

	/**
	 * Maps ZDBCONFIG as key and value strings with a mode integer and a default value string,
	 * extending DbConfigBase.
	 */
	private static void defineDbConfig(Schema schema) {
		Entity entity = schema.addEntity("DbConfig");
		entity.setSuperclass("DbConfigBase");
		entity.setTableName("ZDBCONFIG");
		entity.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		entity.addIntProperty("ent").columnName("Z_ENT");
		entity.addIntProperty("opt").columnName("Z_OPT");
		// The property is named key, but ZKEY is its column, which is what a query condition on it
		// must use.
		entity.addStringProperty("key").columnName("ZKEY");
		entity.addStringProperty("value").columnName("ZVALUE");
		entity.addIntProperty("mode").columnName("ZMODE");
		entity.addStringProperty("defaultValue").columnName("ZDEFAULTVALUE");
	}

	/**
	 * Adds two entities, PurchaseData and Purchase, with different superclasses; unlike most
	 * tables, PurchaseData's non-key columns use a Z_ prefix with an underscore.
	 */
	private static void definePurchaseData(Schema schema) {
		Entity purchaseDataEntity = schema.addEntity("PurchaseData");
		purchaseDataEntity.setSuperclass("PurchaseDataBase");
		purchaseDataEntity.setTableName("ZPURCHASEDATA");
		purchaseDataEntity.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		purchaseDataEntity.addIntProperty("ent").columnName("Z_ENT");
		purchaseDataEntity.addIntProperty("opt").columnName("Z_OPT");
		purchaseDataEntity.addStringProperty("name").columnName("Z_NAME");
		purchaseDataEntity.addStringProperty("version").columnName("Z_VERSION");
		purchaseDataEntity.addDateProperty("buildDate").columnName("Z_BUILDDATE");
		// spaceSize and segmentSize are Long properties, so values past the int range fit.
		purchaseDataEntity.addLongProperty("spaceSize").columnName("Z_SPACESIZE");
		purchaseDataEntity.addIntProperty("installedState").columnName("Z_INSTALLEDSTATE");
		purchaseDataEntity.addIntProperty("downloadState").columnName("Z_DOWNLOADSTATE");
		purchaseDataEntity.addStringProperty("downloadFilename").columnName("Z_DOWNLOADFILENAME");
		purchaseDataEntity.addBooleanProperty("toUninstall").columnName("Z_TOUNINSTALL");
		purchaseDataEntity.addLongProperty("segmentSize").columnName("Z_SEGMENTSIZE");

		// Purchase gets the parentPurchaseId column from the relation call below, after
		// purchaseTime, so that column is last in the table.
		Entity purchaseEntity = schema.addEntity("Purchase");
		purchaseEntity.setSuperclass("PurchaseBase");
		purchaseEntity.setTableName("ZPURCHASE");
		purchaseEntity.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		purchaseEntity.addIntProperty("ent").columnName("Z_ENT");
		purchaseEntity.addIntProperty("opt").columnName("Z_OPT");
		purchaseEntity.addStringProperty("name").columnName("ZNAME");
		purchaseEntity.addIntProperty("type").columnName("ZTYPE");
		// A float property, so price values are kept in single precision.
		purchaseEntity.addFloatProperty("price").columnName("ZPRICE");
		purchaseEntity.addIntProperty("purchased").columnName("ZPURCHASED");
		purchaseEntity.addIntProperty("expired").columnName("ZEXPIRED");
		purchaseEntity.addDateProperty("purchaseTime").columnName("ZPURCHASETIME");

		// self-referencing to-many relation: a purchase holds its child purchases
		purchaseEntity.addToMany(purchaseEntity, purchaseEntity.addLongProperty("parentPurchaseId").columnName("ZPARENTPURCHASEID").getProperty()).setName("purchaseList");
	}

	/**
	 * Adds Itinerary and its Destination entity; the relation at the end makes Destination carry a
	 * NOT NULL itineraryId column pointing at an Itinerary key.
	 */
	private static void defineItinerary(Schema schema) {
		Entity itineraryEntity = schema.addEntity("Itinerary");
		itineraryEntity.setSuperclass("ItineraryBase");
		itineraryEntity.setTableName("ZITINERARY");
		// Unlike the other entities, the key column here is Z_ITINERARYID rather than Z_PK.
		itineraryEntity.addLongProperty("primaryKey").columnName("Z_ITINERARYID").primaryKey();
		itineraryEntity.addStringProperty("name").columnName("ZNAME");
		itineraryEntity.addIntProperty("ent").columnName("Z_ENT");
		itineraryEntity.addIntProperty("opt").columnName("Z_OPT");
		itineraryEntity.addBooleanProperty("isCurrentItinerary").columnName("Z_ISCURRENTITINERARY");
		// The column name here is Z_ZHASROUTE, with a doubled Z, and hand-written SQL must match
		// it exactly.
		itineraryEntity.addBooleanProperty("hasRoute").columnName("Z_ZHASROUTE");
		itineraryEntity.addIntProperty("routeOption").columnName("Z_ROUTEOPTION");
		itineraryEntity.addBooleanProperty("avoidTollRoad").columnName("Z_AVOIDTOLLROAD");
		itineraryEntity.addBooleanProperty("avoidFerry").columnName("Z_AVOIDFERRY");
		itineraryEntity.addBooleanProperty("avoidHighway").columnName("Z_AVOIDHIGHWAY");
		itineraryEntity.addBooleanProperty("avoidMinorRoad").columnName("Z_AVOIDMINORROAD");
		// The property is avoidTrafficBottleneck but the column is Z_TRAFFICBOTTLENECK, without
		// AVOID.
		itineraryEntity.addBooleanProperty("avoidTrafficBottleneck").columnName("Z_TRAFFICBOTTLENECK");
		itineraryEntity.addDateProperty("recordTime").columnName("ZRECORDTIME");

		// Destination shares the superclass of Record and Favorite and most of their columns, and
		// adds isArrived, order and two custom voice strings.
		Entity destinationEntity = schema.addEntity("Destination");
		destinationEntity.setSuperclass("RecordAndFavoriteAndDestinationBase");
		destinationEntity.setTableName("ZDESTINATION");
		destinationEntity.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		destinationEntity.addIntProperty("ent").columnName("Z_ENT");
		destinationEntity.addIntProperty("opt").columnName("Z_OPT");
		destinationEntity.addStringProperty("name").columnName("ZNAME");
		destinationEntity.addIntProperty("type").columnName("ZTYPE");
		destinationEntity.addIntProperty("longitude").columnName("ZLONGITUDE");
		destinationEntity.addIntProperty("latitude").columnName("ZLATITUDE");
		destinationEntity.addIntProperty("routeLongitude").columnName("ZROUTELONGITUDE");
		destinationEntity.addIntProperty("routeLatitude").columnName("ZROUTELATITUDE");
		// These two property names start upper-case, unlike Record and Favorite, so the generated
		// field names differ even though the columns match.
		destinationEntity.addStringProperty("Region").columnName("ZREGION");
		destinationEntity.addStringProperty("Province").columnName("ZPROVINCE");
		destinationEntity.addStringProperty("highCity").columnName("ZHIGHCITY");
		destinationEntity.addStringProperty("lowCity").columnName("ZLOWCITY");
		destinationEntity.addStringProperty("street").columnName("ZSTREET");
		destinationEntity.addStringProperty("crossRoad").columnName("ZCROSSROAD");
		destinationEntity.addStringProperty("address").columnName("ZADDRESS");
		destinationEntity.addIntProperty("houseNumber").columnName("ZHOUSENUMBER");
		destinationEntity.addStringProperty("poi").columnName("ZPOI");
		destinationEntity.addStringProperty("city").columnName("ZCITY");
		destinationEntity.addStringProperty("phoneNum").columnName("ZPHONENUM");
		destinationEntity.addStringProperty("category").columnName("ZCATEGORY");
		destinationEntity.addStringProperty("subCategory").columnName("ZSUBCATEGORY");
		destinationEntity.addStringProperty("picturePath").columnName("ZPICTUREPATH");
		destinationEntity.addDateProperty("recordTime").columnName("ZRECORDTIME");
		// These columns take a Z_ prefix with an underscore, so ZPOIICONCODE in Record and
		// Favorite is Z_POIICONCODE here, and likewise for the subcategory enum.
		destinationEntity.addBooleanProperty("isArrived").columnName("Z_ISARRIVED");
		destinationEntity.addIntProperty("order").columnName("Z_ORDER");
		destinationEntity.addIntProperty("poiIconCode").columnName("Z_POIICONCODE");
		destinationEntity.addIntProperty("subCategoryEnum").columnName("Z_SUBCATEGORYENUM");
		destinationEntity.addStringProperty("poiFullAddress").columnName("ZPOIFULLADDRESS");
		destinationEntity.addLongProperty("localObjId").columnName("ZLOCALOBJID");
		destinationEntity.addStringProperty("customStartVoice").columnName("ZCUSTOMSTARTVOICE");
		destinationEntity.addStringProperty("customArrivalVoice").columnName("ZCUSTOMARRIVALVOICE");
		// an itinerary holds its destinations through their itineraryId
		itineraryEntity.addToMany(destinationEntity, destinationEntity.addLongProperty("itineraryId").notNull().getProperty()).setName("destinations");
	}

	/**
	 * Maps ZDBADVERTISING: a URL and language, a start and end time, a display counter with a cap,
	 * content text and an update flag.
	 */
	private static void defineDbAdvertising(Schema schema) {
		Entity item = schema.addEntity("DbAdvertising");
		item.setSuperclass("DbAdvertisingBase");
		item.setTableName("ZDBADVERTISING");
		item.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		item.addIntProperty("ent").columnName("Z_ENT");
		item.addIntProperty("opt").columnName("Z_OPT");

		item.addStringProperty("url").columnName("ZURL");
		item.addStringProperty("language").columnName("ZLANGUAGE");
		item.addIntProperty("type").columnName("ZTYPE");
		// startTime, endTime and timestamp are Date properties, stored as integer milliseconds.
		item.addDateProperty("startTime").columnName("ZSTARTTIME");
		item.addDateProperty("endTime").columnName("ZENDTIME");
		item.addDateProperty("timestamp").columnName("ZTIMESTAMP");
		item.addIntProperty("showCount").columnName("ZSHOWCOUNT");
		item.addIntProperty("maxDisplayCount").columnName("ZMAXDISPLAYCOUNT");
		item.addStringProperty("advContent").columnName("ZADVCONTENT");
		item.addBooleanProperty("update").columnName("ZUPDATE");
		item.addStringProperty("productId").columnName("ZPRODUCTID");
	}

	/**
	 * Maps ZFREEWAYPAYMENT with a float mileage sum and two time fields of different types.
	 */
	private static void defineFreewayPayment(Schema schema) {
		Entity item = schema.addEntity("FreewayPayment");
		item.setSuperclass("FreewayPaymentBase");
		item.setTableName("ZFREEWAYPAYMENT");
		item.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		item.addIntProperty("ent").columnName("Z_ENT");
		item.addIntProperty("opt").columnName("Z_OPT");

		item.addFloatProperty("sumOfMileage").columnName("ZSUMOFMILEAGE");
		// timeStamp is a String, while dailyTimeStamp below is a Date, so the two cannot be
		// compared directly in SQL.
		item.addStringProperty("timeStamp").columnName("ZTIMESTAMP");
		item.addDateProperty("dailyTimeStamp").columnName("ZDAILYTIMESTAMP");
	}

	/**
	 * Maps ZLOGITEM with no superclass; every non-key field is a String, time included.
	 */
	private static void defineLogItem(Schema schema) {
		Entity logItem = schema.addEntity("LogItem");
		logItem.setTableName("ZLOGITEM");
		logItem.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		logItem.addIntProperty("ent").columnName("Z_ENT");
		logItem.addIntProperty("opt").columnName("Z_OPT");
		// These five columns have no Z prefix, unlike every other non-key column in the schema.
		logItem.addStringProperty("name").columnName("NAME");
		logItem.addStringProperty("value").columnName("VALUE");
		logItem.addStringProperty("action").columnName("ACTION");
		logItem.addStringProperty("time").columnName("TIME");
		logItem.addStringProperty("type").columnName("TYPE");
	}

	/**
	 * Maps ZMEMBERDATA with no superclass: a permission integer, an expiry Date and several
	 * account strings.
	 */
	private static void defineMemberData(Schema schema) {
		Entity memberData = schema.addEntity("MemberData");
		memberData.setTableName("ZMEMBERDATA");
		memberData.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		memberData.addIntProperty("ent").columnName("Z_ENT");
		memberData.addIntProperty("opt").columnName("Z_OPT");
		memberData.addIntProperty("permission").columnName("ZPERMISSION");
		memberData.addDateProperty("expireTime").columnName("ZEXPIRETIME");
		memberData.addStringProperty("account").columnName("ZACCOUNT");
		memberData.addStringProperty("aliasName").columnName("ZALIASNAME");
		memberData.addStringProperty("token").columnName("ZTOKEN");
		memberData.addStringProperty("favoriteversioncode").columnName("ZFAVORITEVERSIONCODE");
		memberData.addStringProperty("platform").columnName("ZPLATFORM");
		memberData.addStringProperty("name").columnName("ZNAME");
	}

	/**
	 * Maps ZBACKUPMETADATA with no superclass: local and cloud version strings and two boolean
	 * flags.
	 */
	private static void defineBackupMetaData(Schema schema) {
		Entity backupMetaData = schema.addEntity("BackupMetaData");
		backupMetaData.setTableName("ZBACKUPMETADATA");
		backupMetaData.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		backupMetaData.addIntProperty("ent").columnName("Z_ENT");
		backupMetaData.addIntProperty("opt").columnName("Z_OPT");
		backupMetaData.addStringProperty("name").columnName("ZNAME");
		backupMetaData.addStringProperty("localVersionCode").columnName("ZLOCALVERSIONCODE");
		backupMetaData.addStringProperty("cloudVersionCode").columnName("ZCLOUDVERSIONCODE");
		backupMetaData.addBooleanProperty("canUpload").columnName("ZCANUPLOAD");
		backupMetaData.addBooleanProperty("canDownload").columnName("ZCANDOWNLOAD");
	}

	/**
	 * Maps ZTRIPADVISORLOG with no superclass; two property names differ from their columns,
	 * createTime to ZCREATEDTIME and reviewURL to ZWRITEREVIEWURL.
	 */
	private static void defineTripAdvisorLog(Schema schema) {
		Entity item = schema.addEntity("TripAdvisorLog");
		item.setTableName("ZTRIPADVISORLOG");

		item.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		item.addIntProperty("ent").columnName("Z_ENT");
		item.addIntProperty("opt").columnName("Z_OPT");
		item.addDateProperty("createTime").columnName("ZCREATEDTIME");
		item.addStringProperty("locationID").columnName("ZLOCATIONID");
		item.addStringProperty("name").columnName("ZNAME");
		item.addStringProperty("reviewURL").columnName("ZWRITEREVIEWURL");
	}

	/**
	 * Maps ZADDONPURCHASEDATA; it shares PurchaseDataBase with PurchaseData, but lacks spaceSize,
	 * toUninstall and segmentSize.
	 */
	private static void defineAddOnPurchaseData(Schema schema) {
		Entity addOnPurchaseData = schema.addEntity("AddOnPurchaseData");
		addOnPurchaseData.setSuperclass("PurchaseDataBase");
		addOnPurchaseData.setTableName("ZADDONPURCHASEDATA");
		addOnPurchaseData.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		addOnPurchaseData.addIntProperty("ent").columnName("Z_ENT");
		addOnPurchaseData.addIntProperty("opt").columnName("Z_OPT");
		addOnPurchaseData.addStringProperty("name").columnName("Z_NAME");
		addOnPurchaseData.addStringProperty("version").columnName("Z_VERSION");
		addOnPurchaseData.addDateProperty("buildDate").columnName("Z_BUILDDATE");
		addOnPurchaseData.addIntProperty("installedState").columnName("Z_INSTALLEDSTATE");
		addOnPurchaseData.addIntProperty("downloadState").columnName("Z_DOWNLOADSTATE");
		addOnPurchaseData.addStringProperty("downloadFilename").columnName("Z_DOWNLOADFILENAME");
	}

	/**
	 * Maps ZVOICE with PurchaseDataBase as superclass, but has no ent or opt columns and adds
	 * downloadZipVersion.
	 */
	private static void defineVoice(Schema schema) {
		Entity voice = schema.addEntity("Voice");
		voice.setSuperclass("PurchaseDataBase");
		voice.setTableName("ZVOICE");
		voice.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		voice.addStringProperty("name").columnName("Z_NAME");
		voice.addStringProperty("version").columnName("Z_VERSION");
		voice.addStringProperty("downloadZipVersion").columnName("Z_DOWNLOADZIPVERSION");
		voice.addIntProperty("installedState").columnName("Z_INSTALLEDSTATE");
		voice.addIntProperty("downloadState").columnName("Z_DOWNLOADSTATE");
		voice.addStringProperty("downloadFilename").columnName("Z_DOWNLOADFILENAME");
	}

	/**
	 * Maps ZAPPLINKDATA with no superclass and no ent or opt columns; date is kept as a String.
	 */
	private static void defineApplinkData(Schema schema) {
		Entity applinkData = schema.addEntity("ApplinkData");
		applinkData.setTableName("ZAPPLINKDATA");
		applinkData.addLongProperty("primaryKey").columnName("Z_PK").primaryKey();
		applinkData.addStringProperty("uuid").columnName("Z_UUID");
		applinkData.addStringProperty("date").columnName("Z_DATE");
		applinkData.addIntProperty("timeInUsed").columnName("Z_TIMEINUSED");
		applinkData.addIntProperty("connectedCount").columnName("Z_CONNECTEDCOUNT");
	}

	/**
	 * The first argument, if given, is the output directory; without one the relative default is
	 * resolved against the working directory.
	 */
	public static void main(String args[]) throws Exception {
		// The second argument is the Java package given to every generated class.
		Schema schema = new Schema // 当前数据库的版本号
		(111, "com.dorritec.polnav.mobile.dao");
		// Entities are added in this order, and the generated code lists them in that order, for
		// example when it creates every table.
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
		// args.length > 0 picks args[0]; with no arguments the default path below is used.
		new DaoGenerator().generateAll(schema, args.length > 0 ? args[0] : "./polnavMobileAndroid2/src/main/java");
	}
}
