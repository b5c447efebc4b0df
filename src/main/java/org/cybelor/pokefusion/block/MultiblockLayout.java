/*
 * Turns two embedded Base64 strings into fixed lists of block positions relative to some origin,
 * one list for red blocks and one for blue. Both lists are built once, when the class is
 * initialized, by the single decoder method. The decoder checks each decoded length against a
 * hard-coded count. A mismatch throws during static initialization, so the class fails to load
 * instead of handing out a partial layout.
 */
package org.cybelor.pokefusion.block;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Immutable multiblock template of relative red and blue block positions.
 */
public final class MultiblockLayout {
    /**
     * Must equal the number of positions in RED_BLOCKS_PACKED; editing the packed string without
     * updating this count makes class loading fail.
     */
    private static final int EXPECTED_RED_BLOCKS = 762;
    /**
     * Position count that BLUE_BLOCKS_PACKED must decode to, checked the same way as the red
     * count.
     */
    private static final int EXPECTED_BLUE_BLOCKS = 31;
    /**
     * Every three decoded bytes form one position, so 762 positions require exactly 2286 decoded
     * bytes.
     */
    private static final String RED_BLOCKS_PACKED = "+QD5+gD5+wD5/AD5+QD6+gD6+wD6/AD6+QD7+gD7+wD7/AD7+QD8+gD8+wD8/AD8/gD8/wD8AAD8AQD8AgD8/gD9/wD9AAD9AQD9AgD9+QD++gD++wD+/AD++QD/+gD/+wD//AD/+QAA+gAA+wAA/AAA/gAA/wAAAQAAAgAABAAABQAABgAABwAA+QAB+gAB+wAB/AAB/gAB/wABAAABAQABAgABBAABBQABBgABBwAB/gAC/wACAAACAQACAgACBAACBQACBgACBwAC/gAD/wADAAADAQADAgADBAADBQADBgADBwAD/gAE/wAEAAAEAQAEAgAE+QH5+gH5+wH5/AH5+QH6+gH6+wH6/AH6+QH7+gH7+wH7/AH7+QH8+gH8+wH8/AH8/gH8/wH8AAH8AQH8AgH8/gH9/wH9AAH9AQH9AgH9+QH++gH++wH+/AH++QH/+gH/+wH//AH/+QEA+gEA+wEA/AEA/gEA/wEAAAEAAQEAAgEABAEABQEABgEABwEA+QEB+gEB+wEB/AEB/gEB/wEBAAEBAQEBAgEBBAEBBQEBBgEBBwEB/gEC/wECAAECAQECAgECBAECBQECBgECBwEC/gED/wEDAAEDAQEDAgEDBAEDBQEDBgEDBwED/gEE/wEEAAEEAQEEAgEE+QL5+gL5+wL5/AL5+QL6+gL6+wL6/AL6+QL7+gL7+wL7/AL7+QL8+gL8+wL8/AL8/gL8/wL8AAL8AQL8AgL8/gL9/wL9AAL9AQL9AgL9+QL++gL++wL+/AL++QL/+gL/+wL//AL/+QIA+gIA+wIA/AIA/gIA/wIAAAIAAQIAAgIABAIABQIABgIABwIA+QIB+gIB+wIB/AIB/gIB/wIBAAIBAQIBAgIBBAIBBQIBBgIBBwIB/gIC/wICAAICAQICAgICBAICBQICBgICBwIC/gID/wIDAAIDAQIDAgIDBAIDBQIDBgIDBwID/gIE/wIEAAIEAQIEAgIE+QP5+gP5+wP5/AP5+QP6+gP6+wP6/AP6+QP7+gP7+wP7/AP7+QP8+gP8+wP8/AP8+QP++gP++wP+/AP++QP/+gP/+wP//AP/+QMA+gMA+wMA/AMA/gMA/wMAAAMAAQMAAgMABAMABQMABgMABwMA+QMB+gMB+wMB/AMB/gMB/wMBAAMBAQMBAgMBBAMBBQMBBgMBBwMB/gMC/wMCAAMCAQMCAgMCBAMCBQMCBgMCBwMC/gMD/wMDAAMDAQMDAgMDBAMDBQMDBgMDBwMD/gME/wMEAAMEAQMEAgME+QT5+gT5+wT5/AT5+QT6+gT6+wT6/AT6+QT7+gT7+wT7/AT7+QT8+gT8+wT8/AT8+QT++gT++wT+/AT++QT/+gT/+wT//AT/+QQA+gQA+wQA/AQA/gQA/wQAAAQAAQQAAgQABAQABQQABgQABwQA+QQB+gQB+wQB/AQB/gQB/wQBAAQBAQQBAgQBBAQBBQQBBgQBBwQB/gQC/wQCAAQCAQQCAgQCBAQCBQQCBgQCBwQC/gQD/wQDAAQDAQQDAgQDBAQDBQQDBgQDBwQD/gQE/wQEAAQEAQQEAgQE+QX5+gX5+wX5/AX5+QX6+gX6+wX6/AX6+QX7+gX7+wX7/AX7+QX8+gX8+wX8/AX8+QX++gX++wX+/AX++QX/+gX/+wX//AX/AAX/+QUA+gUA+wUA/AUA/gUA/wUAAAUAAQUAAgUABAUABQUABgUABwUA+QUB+gUB+wUB/AUB/gUB/wUBAAUBAQUBAgUBBAUBBQUBBgUBBwUB/QUC/gUC/wUCAAUCAQUCAgUCAwUCBAUCBQUCBgUCBwUC/gUD/wUDAAUDAQUDAgUDBAUDBQUDBgUDBwUD/gUE/wUEAAUEAQUEAgUEAAUF/gb//wb/AAb/AQb/Agb//QYA/gYA/wYAAAYAAQYAAgYAAwYA/QYB/gYB/wYBAAYBAQYBAgYBAwYB/QYC/gYC/wYCAAYCAQYCAgYCAwYC/QYD/gYD/wYDAAYDAQYDAgYDAwYD/QYE/gYE/wYEAAYEAQYEAgYEAwYE/gYF/wYFAAYFAQYFAgYF/gf//wf/AAf/AQf/Agf//QcA/gcA/wcAAAcAAQcAAgcAAwcA/QcB/gcB/wcBAAcBAQcBAgcBAwcB/QcC/gcC/wcCAAcCAQcCAgcCAwcC/QcD/gcD/wcDAAcDAQcDAgcDAwcD/QcE/gcE/wcEAAcEAQcEAgcEAwcE/gcF/wcFAAcFAQcFAgcF/wj/AAj/AQj//ggA/wgAAAgAAQgAAggA/QgB/ggB/wgBAAgBAQgBAggBAwgB/QgC/ggC/wgCAAgCAQgCAggCAwgC/ggD/wgDAAgDAQgDAggD/ggE/wgEAAgEAQgEAggE/wgFAAgFAQgF/wn+AAn+AQn+/wn/AAn/AQn//gkA/wkAAAkAAQkAAgkA/AkB/QkB/gkB/wkBAAkBAQkBAgkBAwkBBAkB/AkC/QkC/gkC/wkCAAkCAQkCAgkCAwkCBAkC/gkD/wkDAAkDAQkDAgkD/gkE/wkEAAkEAQkEAgkE/wkFAAkFAQkF/wkGAAkGAQkG/wr9AAr9AQr9/wr+AAr+AQr+/wr/AAr/AQr//goA/woAAAoAAQoAAgoA+woB/AoB/QoB/goB/woBAAoBAQoBAgoBAwoBBAoBBQoB+woC/AoC/QoC/goC/woCAAoCAQoCAgoCAwoCBAoCBQoC/goD/woDAAoDAQoDAgoD/goE/woEAAoEAQoEAgoE/woFAAoFAQoF/woGAAoGAQoG/woHAAoHAQoH/wv8AAv8AQv8/wv9AAv9AQv9/wv+AAv+AQv+/gsA/wsAAAsAAQsAAgsA+gsB+wsB/AsB/gsB/wsBAAsBAQsBAgsBBAsBBQsBBgsB+gsC+wsC/AsC/gsC/wsCAAsCAQsCAgsCBAsCBQsCBgsC/gsD/wsDAAsDAQsDAgsD/gsE/wsEAAsEAQsEAgsE/wsGAAsGAQsG/wsHAAsHAQsH/wsIAAsIAQsI/wz9AAz9AQz9+wwBBQwB+wwCBQwC/wwHAAwHAQwHBwwI";
    private static final String BLUE_BLOCKS_PACKED = "/gD8/wD8AAD8AQD8AgD8/gD9/wD9AAD9AQD9AgD9/gH8/wH8AAH8AQH8AgH8/gH9/wH9AAH9AQH9AgH9/gL8/wL8AAL8AQL8AgL8/gL9/wL9AAL9AQL9AgL9BwwI";

    /**
     * These are decoded during class initialization, after the packed constants are set. The
     * returned lists are unmodifiable, so every caller can share the same instance.
     */
    public static final List<BlockPos> RED_BLOCKS = decodePackedPositions(RED_BLOCKS_PACKED, EXPECTED_RED_BLOCKS);
    public static final List<BlockPos> BLUE_BLOCKS = decodePackedPositions(BLUE_BLOCKS_PACKED, EXPECTED_BLUE_BLOCKS);

    /**
     * Only static data lives here, so instances are never created.
     */
    private MultiblockLayout() {
    }

    // Each position is packed as three signed bytes: x, y, z.
    private static List<BlockPos> decodePackedPositions(String packed, int expectedCount) {
        // The basic decoder throws IllegalArgumentException on characters outside the standard
        // Base64 alphabet, before either count check runs.
        byte[] raw = Base64.getDecoder().decode(packed);
        // Checked before the count so a truncated or padded blob is reported as a bad length; for
        // example, 2287 bytes fails here rather than being read as 762 positions.
        if (raw.length % 3 != 0) {
            throw new IllegalStateException("Packed multiblock layout has invalid length: " + raw.length);
        }
        // For the blue layout, 93 bytes gives 93 / 3 = 31, which matches EXPECTED_BLUE_BLOCKS.
        if (raw.length / 3 != expectedCount) {
            throw new IllegalStateException("Packed multiblock layout has invalid count: " + raw.length / 3);
        }

        List<BlockPos> positions = new ArrayList<>(raw.length / 3);
        for (int i = 0; i < raw.length; i += 3) {
            // Java bytes are signed, so each offset lies in -128..127; a byte 0xFF widens to the
            // int -1, which lets the layout extend in negative directions.
            positions.add(new BlockPos(raw[i], raw[i + 1], raw[i + 2]));
        }
        // Nothing else keeps a reference to positions, so the wrapped list cannot be changed
        // afterwards.
        return Collections.unmodifiableList(positions);
    }
}
