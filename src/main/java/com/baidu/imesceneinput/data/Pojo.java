/*
 * Plain holders whose field names match the JSON keys they are filled from. GameInfo objects are
 * sorted with GameOrderComparator after their last use time is set, and the handwriting reply
 * nests the message, command and word list objects the same way the JSON does.
 */
package com.baidu.imesceneinput.data;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Data read from JSON: the game list asset (gamelist.json) and the PC's handwriting reply.
 */
public class Pojo {

    /**
     * One game of gamelist.json. type: 1 FC, 2 RoadRash, 3 TempleRun, 4 FruitNinja, 5 Tank. minVer is
     * the lowest PC version (dotted ints) that runs it. lastUseTime is not in the JSON; the game list
     * fills it in before sorting.
     */
    public static class GameInfo implements Serializable {
        /**
         * Fixed, so serialized GameInfo objects stay readable as long as the fields stay
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        private int id;
        private String name;
        private String description;
        private String imagePath;
        private String bigImagePath;
        private String descDetail;
        private String operation;
        private String minVer;
        private int type;
        private boolean select;
        private long order;
        /**
         * Has no getter. GameOrderComparator reads it directly, which Java allows because both
         * classes are nested in Pojo.
         */
        private long lastUseTime;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getBigImagePath() {
            return bigImagePath;
        }

        public String getDescDetail() {
            return descDetail;
        }

        public String getOperation() {
            return operation;
        }

        public String getMinVer() {
            return minVer;
        }

        public int getType() {
            return type;
        }

        public boolean isSelect() {
            return select;
        }

        public long getOrder() {
            return order;
        }

        public void setLastUseTime(long lastUseTime) {
            this.lastUseTime = lastUseTime;
        }
    }

    /**
     * Most recently used first. An unused game carries its order value as last use time, so unused
     * games follow the used ones, higher order first.
     */
    public static class GameOrderComparator implements Comparator<GameInfo> {
        @Override
        public int compare(GameInfo lhs, GameInfo rhs) {
            // The arguments are swapped to sort in descending order, and Long.compare avoids the
            // overflow that subtracting two longs and casting to int could cause. Example: last
            // use times 500 and 300 put the 500 game first; equal times compare as 0 and leave
            // their relative order to the sort.
            return Long.compare(rhs.lastUseTime, lhs.lastUseTime);
        }
    }

    /**
     * The PC's handwriting reply: {"msg":"handinput","json":{"name":"recoresult","args":[..., [words]]}}.
     * args is read by GsonIns' adapter, which keeps only the word list args[1].
     */
    public static class HandInputJsonMsgPojo {
        public String msg;
        public JsonPojo json;

        public static class JsonPojo {
            public String name;
            public ArgsPojo args;

            public static class ArgsPojo {
                public List<Word> words;

                /** A candidate word; InputFragment reads the type of the last one (1 = show as inline hint). */
                public static class Word {
                    public String text;
                    public int type;
                }
            }
        }
    }
}
