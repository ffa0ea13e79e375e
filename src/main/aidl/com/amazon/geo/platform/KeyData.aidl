package com.amazon.geo.platform;
parcelable KeyData;
