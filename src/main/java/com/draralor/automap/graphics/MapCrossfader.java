package com.draralor.automap.graphics;

import com.mikepenz.crossfader.Crossfader;

/**
 * Расширение стандартного инструмента Crossfade
 */

public class MapCrossfader extends Crossfader<MainSlidingPaneLayout> {
}
