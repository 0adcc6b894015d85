/*
 * Stand-in for the QPOS card-reader SDK's protocol switches (the SDK can't be had here): a and b turn
 * off the LRC and CRC checks of the reader's messages, for debugging.
 */
package com.dspread.xpos;

public class Tip {
    static boolean a;
    static boolean b;
}
