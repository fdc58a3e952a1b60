package com.dorritec.polnav.mobile.res;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import com.dorritec.polnav.mobile.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout whose view classes are in the build inflates. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {
    private static final int[] LAYOUTS = {
            R.layout.about_polnav, R.layout.activity_member_auth, R.layout.activity_member_coin_fragment,
            R.layout.activity_member_forget, R.layout.activity_member_forget_check, R.layout.activity_member_info,
            R.layout.activity_member_login, R.layout.activity_member_reg, R.layout.activity_trip_adv_detail,
            R.layout.activity_trip_adv_list, R.layout.agree_page_activity, R.layout.android_auto_main_lock_activity,
            R.layout.brand_icon_view, R.layout.brand_text_view, R.layout.call_by_app_dialog,
            R.layout.candidate_preview, R.layout.checkbox_text_item_view, R.layout.city_road_activity,
            R.layout.cloud_backup_toolbar, R.layout.coordinate_activity, R.layout.customized_checkbox_dialog,
            R.layout.customized_edittext_dialog, R.layout.customized_loading_dialog,
            R.layout.customized_loading_progressbar_dialog, R.layout.customized_one_button_dialog,
            R.layout.customized_progress_dialog, R.layout.customized_radio_option_dialog,
            R.layout.customized_three_option_dialog, R.layout.customized_truck_info_ok_dialog,
            R.layout.customized_two_button_dialog, R.layout.direction_item_view, R.layout.direction_popup_window,
            R.layout.eta_text_view, R.layout.etag_info_toast, R.layout.event_list_item_view,
            R.layout.event_list_toolbar, R.layout.favorite_category_item, R.layout.favorite_category_list_dialog,
            R.layout.freeway_list_view, R.layout.gps_info_activity, R.layout.gps_picture_popupwindow,
            R.layout.gusture_view, R.layout.highway_event_item_view, R.layout.highway_info_unit,
            R.layout.highway_item_view, R.layout.image_image_text_item_view, R.layout.image_text_item_view,
            R.layout.installed_item_view, R.layout.list_item_view, R.layout.loading_screen_activity,
            R.layout.map_activity, R.layout.map_info_detail_view, R.layout.map_navi_advertising_popupwindow,
            R.layout.map_update_subscribe_announcement_activity, R.layout.map_view_point_info_listview_item_view,
            R.layout.ml_hint_dialog, R.layout.multi_route_option, R.layout.naviview_search_bar,
            R.layout.nearby_parking_poi_icon, R.layout.nearby_parking_poi_info, R.layout.normal_toast_layout,
            R.layout.poi_report_activity, R.layout.privacy_disclaimer_activity, R.layout.progress_list_item_view,
            R.layout.rail_view_layout, R.layout.road_report_activity, R.layout.route_function_activity,
            R.layout.search_bar, R.layout.simple_spinner_dropdown_item, R.layout.tab_host_view,
            R.layout.tab_widget_view, R.layout.text_item_view, R.layout.text_multi_item_view,
            R.layout.text_purchase_item_view, R.layout.text_seekbar_item_view, R.layout.text_text_item_view,
            R.layout.tripadv_detail_listview_item_action, R.layout.tripadv_detail_listview_item_contact,
            R.layout.tripadv_detail_listview_item_detail, R.layout.tripadv_detail_listview_item_group_name,
            R.layout.tripadv_detail_listview_item_logo, R.layout.tripadv_detail_listview_item_more,
            R.layout.tripadv_detail_listview_item_review, R.layout.tripadv_list_listview_item_3,
            R.layout.tripadv_list_listview_item_4, R.layout.warranty_disclaimer_activity,
            R.layout.where_to_go_activity
    };

    @Test
    public void layoutsInflate() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        for (int id : LAYOUTS) {
            assertNotNull(inflater.inflate(id, null));
        }
    }
}
