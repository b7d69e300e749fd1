package com.siemens.mp.color_game;

/**
 * Stand-in for the Siemens phone's com.siemens.mp.color_game.LayerManager (no registry serves
 * the Siemens API): MIDP 2.0's own LayerManager does the work.
 */
public class LayerManager extends javax.microedition.lcdui.game.LayerManager
{
}
