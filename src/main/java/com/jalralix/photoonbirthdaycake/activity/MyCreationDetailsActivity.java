package com.jalralix.photoonbirthdaycake.activity;

/**
 * One saved photo from My Creation, shown and shared as SaveActivity does for the path in the
 * intent's data.
 */
public class MyCreationDetailsActivity extends SaveActivity {
}
