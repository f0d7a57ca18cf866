// Stand-in for the framework's repackaged com.valvalio.org.apache.commons.io.FilenameUtils: hands on to the real commons-io.
package com.valvalio.org.apache.commons.io;

@SuppressWarnings("deprecation")
public class FilenameUtils extends org.apache.commons.io.FilenameUtils {
}
