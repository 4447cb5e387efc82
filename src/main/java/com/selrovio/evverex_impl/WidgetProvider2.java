/*
 * Subclass that adds nothing, so it forwards widget events exactly as WidgetProvider does.
 */
package com.selrovio.evverex_impl;

public class WidgetProvider2 extends WidgetProvider {
}
