// Stand-in for the FloatWindow library: the screen side a fraction is taken of.
package com.yhao.floatwindow.enums;

public enum EScreen {
    WIDTH, HEIGHT
}
