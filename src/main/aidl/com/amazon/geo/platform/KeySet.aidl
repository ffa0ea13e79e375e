package com.amazon.geo.platform;
parcelable KeySet;
