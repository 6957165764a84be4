package com.jalralix.photoonbirthdaycake.activity;

/**
 * The portrait frames, listed and chosen as the square ones are.
 */
public class PortraitFrameListActivity extends SquareFrameListActivity {
    public PortraitFrameListActivity() {
        frameFolder = "portrait";
        frameType = "Portrait";
    }
}
