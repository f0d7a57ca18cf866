// Stand-in for the framework's repackaged com.valvalio.org.apache.commons.lang3.StringUtils: hands on to the real commons-lang3.
package com.valvalio.org.apache.commons.lang3;

@SuppressWarnings("deprecation")
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
