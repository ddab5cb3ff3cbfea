// Stand-in for the author's utility library (com.clark.func), which no registry serves:
// the web address pattern, handed on to android.util.Patterns.
package com.clark.func;

import java.util.regex.Pattern;

public class Patterns {

    public static final Pattern WEB_URL = android.util.Patterns.WEB_URL;
}
