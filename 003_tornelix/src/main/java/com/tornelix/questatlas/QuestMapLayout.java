/*
 * Splits a screen into a map on the left and, unless generatedBase, a side panel holding a list
 * above a detail area.
 */
package com.tornelix.questatlas;

public record QuestMapLayout(int x, int y, int mapWidth, int mapHeight, int panelX, int panelWidth, int filterY, int listY, int listBottom, int detailY, int bottom, int rowHeight) {
    /**
     * For 640x360 with panel and detail: panel 160, map 456 wide, detail min(96, 99) = 96,
     * listBottom 234, so visibleRows gives (234 - 48) / 18 = 10.
     */
    public static QuestMapLayout fit(int width, int height, boolean generatedBase, boolean detailVisible){
        int panelW = generatedBase ? 0 : Math.min(180, Math.max(112, width / 4));
        int mapW = Math.max(48, width - 16 - (generatedBase ? 0 : panelW + 8));
        int bottom = height - 18;
        int detail = detailVisible ? Math.min(96, Math.max(48, (height - 30) * 3 / 10)) : 28;
        int listBottom = Math.max(66, bottom - detail - 12);
        return new QuestMapLayout(8, 30, mapW, Math.max(48, height - 50), 8 + mapW + 8, panelW, 30, 48, listBottom, listBottom + 12, bottom, 18);
    }

    public boolean inMap(double px, double py){ return px >= x && py >= y && px < x + mapWidth && py < y + mapHeight; }

    public double verticalSpan(double horizontal){ return horizontal * mapHeight / mapWidth; }

    public int visibleRows(){ return Math.max(1, (listBottom - listY) / rowHeight); }
}
