/*
 * Builds the card camera's document list. Each Item wraps a CameraTakeState and reads its image,
 * content image and title from that state's CredentialEnum.
 */
package com.baidu.camera.ui.util;

import com.baidu.camera.ui.CameraTakeState;

import java.util.ArrayList;
import java.util.List;

/**
 * The card camera's document list. The positions match MCameraActivity's launch codes:
 * 1 ID card, 2 bank card, 3 business licence, 6 driver's licence, 7 vehicle licence.
 */
public class DataProvider {
    public static class Item {
        private final CameraTakeState papersType;

        Item(CameraTakeState papersType) {
            this.papersType = papersType;
        }

        public CameraTakeState getPapersType() {
            return papersType;
        }

        public int getImageId() {
            return papersType.getCredential().getPic();
        }

        public int getImageContentId() {
            return papersType.getCredential().getPicContent();
        }

        public String getTitle() {
            return papersType.getCredential().getTitle();
        }
    }

    public static List<Item> getPapersItemList() {
        // The array's order sets each item's position; XinShiZX2 has no entry here.
        CameraTakeState[] states = {CameraTakeState.IDCordDan, CameraTakeState.IDCord, CameraTakeState.YingHK,
                CameraTakeState.YingYeZZ, CameraTakeState.IDCordAndYingHk, CameraTakeState.HuKouBen,
                CameraTakeState.JiaShiZ, CameraTakeState.XinShiZ, CameraTakeState.HuZhao};
        List<Item> list = new ArrayList<>();
        // A new list of new Items is built on every call, so changes to one list do not reach
        // another.
        for (CameraTakeState s : states) list.add(new Item(s));
        return list;
    }
}
