/*
 * Stand-in for the Siemens list look (com.siemens.mp.lcdui.XListConfig), which no registry serves:
 * the default look, the only one this program asks for.
 */
package com.siemens.mp.lcdui;

public class XListConfig {
}
