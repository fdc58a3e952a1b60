package com.dorritec.polnav.mobile.event

/**
 * CMS 道路事件訊息
 * (Road Event Message)
 *
 * @property CMSID CMS 編號
 * @property RoadName 道路名稱
 * @property RoadClass 道路等級
 * @property PositionLon 事件發生位置（起點）經度
 * @property PositionLat 事件發生位置（起點）緯度
 * @property RoadDirection 道路方向
 * @property LocationMile 里程數
 * @property Text 事件敘述
 * @property DataCollectTime 資料收集時間，格式："yyyy-MM-dd'T'HH:mm:sszzzz"
 */
data class CmsData(
    var CMSID: String = "",
    var RoadName: String = "",
    var RoadClass: String = "",
    var PositionLon: String = "",
    var PositionLat: String = "",
    var RoadDirection: String = "",
    var LocationMile: String = "",
    var Text: String = "",
    var DataCollectTime: String = ""
)
