// Stand-in for the FloatWindow library: how the window moves (SLIDE: dragged, then slid to the
// nearest side).
package com.yhao.floatwindow.enums;

public enum EMoveType {
    INACTIVE, SLIDE
}
