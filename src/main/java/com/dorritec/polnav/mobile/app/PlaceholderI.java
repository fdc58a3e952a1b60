package com.dorritec.polnav.mobile.app;

public final class PlaceholderI {
}
