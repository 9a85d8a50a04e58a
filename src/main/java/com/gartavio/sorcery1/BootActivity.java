/*
 * Adds nothing to com.gartavio.common.BootActivity; Sorcery1.bootActivity() returns this class as
 * the app's boot activity.
 */
package com.gartavio.sorcery1;

public class BootActivity extends com.gartavio.common.BootActivity {

}
