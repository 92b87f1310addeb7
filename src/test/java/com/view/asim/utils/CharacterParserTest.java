package com.view.asim.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The letters by which contacts are indexed and sorted. */
@RunWith(RobolectricTestRunner.class)
public class CharacterParserTest {

    @Test
    public void chineseNamesGetTheirPinyinInitials() {
        assertEquals("zs", CharacterParser.getPingYin("张三"));
        assertEquals("wl", CharacterParser.getPingYin("王磊"));
        assertEquals("aj", CharacterParser.getPingYin("安静"));
        assertEquals("tom li", CharacterParser.getPingYin("Tom Li"));
        // symbols keep themselves, so the index letter becomes "#"
        assertEquals("#1", CharacterParser.getPinYinHeadChar("#1"));
    }
}
