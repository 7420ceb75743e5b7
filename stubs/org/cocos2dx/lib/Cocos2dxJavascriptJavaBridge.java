/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge (org.cocos2dx.lib). There is
 * no script engine here: evalString hands the string to the script by printing it on standard
 * output, so a run shows what the script receives.
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        System.out.println(value);
    }
}
