/*
 * Loads an INI-style configuration into named sections of key/value strings and answers lookups on
 * them. A constructor picks the source (the argument, else the TACFG_INTERFACE_J environment
 * variable, else the decoded classpath root path), getReader turns it into a reader over either a
 * file or an inline "{...}" text, and LoadInfo parses that reader into domainList. The source
 * string, the reader and the last-loaded path and modification time are static, so every
 * construction overwrites them. getInstance holds one shared instance and keeps the previous one
 * when a rebuild fails, which is what happens when the same unchanged file is requested again with
 * modification checking.
 */
package cn.torbenia.configuration;

import cn.torbenia.kits.structures.SLList;
import cn.torbenia.kits.structures.StructException;
import cn.torbenia.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.naming.ConfigurationException;

public class Configuration {
    /**
     * The instance handed out by getInstance; replaced only when a construction succeeds.
     */
    private static Configuration conf = null;
    private static final String envName = "TACFG_INTERFACE_J";
    /**
     * Shared by all instances. A file is reread only when its modification time is later than the
     * last one loaded from the same path.
     */
    private static long lastModified = 0;
    private static String lastPath = null;
    /**
     * Static like bReader below, so each construction overwrites both; LoadInfo reads from
     * bReader, which must be assigned before it runs.
     */
    protected static String stringConfigure = null;
    protected static BufferedReader bReader = null;

    /**
     * Sections in file order, keyed by upper-cased section name; each holds its keys lower-cased
     * with their raw values.
     */
    protected SLList<domain> domainList;

    /**
     * Reads through the one-argument getReader, so a file already loaded from this path and not
     * modified since yields no reader and this constructor throws; an inline "{...}" string is
     * parsed every time.
     */
    public Configuration(String configure) throws ConfigurationException {
        if (configure == null || configure.length() == 0) {
            stringConfigure = System.getenv(envName);
            if (stringConfigure == null) {
                // Falls back to the classpath root path, URL-decoded so that escapes such as %20
                // become spaces.
                String module = Logger.class.getResource("/").getPath();
                try {
                    stringConfigure = URLDecoder.decode(module, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    stringConfigure = null;
                }
            }
        } else {
            stringConfigure = configure;
        }
        bReader = getReader(stringConfigure);

        if (bReader == null) {
            throw new ConfigurationException("Failed to Create Reader.");
        }

        try {
            // LoadInfo treats read errors as end of input, so the IOException handled here can
            // only come from closing the reader.
            LoadInfo();

            bReader.close();
        } catch (IOException e) {
            throw new ConfigurationException("Failed to Load configurations.");
        }
    }

    /**
     * With ifCheckModify false the file is reopened on every call regardless of its modification
     * time and the shared path and time are left unchanged; with true it behaves like the
     * one-argument constructor.
     */
    public Configuration(
            String configure,
            boolean ifCheckModify)
            throws ConfigurationException {
        if (configure == null || configure.length() == 0) {
            stringConfigure = System.getenv(envName);
            if (stringConfigure == null) {
                String module = Logger.class.getResource("/").getPath();
                try {
                    stringConfigure = URLDecoder.decode(module, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    stringConfigure = null;
                }
            }
        } else {
            stringConfigure = configure;
        }

        bReader = getReader(stringConfigure, ifCheckModify);

        if (bReader == null) {
            throw new ConfigurationException("Failed to Create Reader.");
        }

        try {
            LoadInfo();

            bReader.close();
        } catch (IOException e) {
            throw new ConfigurationException("Failed to Load configurations.");
        }
    }

    /**
     * Builds a fresh instance on every call; on failure returns the previous instance and rethrows
     * only when there is none yet.
     */
    public static synchronized Configuration getInstance(String configure) throws ConfigurationException {
        try {
            Configuration tmpConf = new Configuration(configure);

            if (tmpConf != null) {
                conf = tmpConf;
            }
        } catch (ConfigurationException e) {
            if (conf == null) {
                throw e;
            }
        }

        return conf;
    }

    public static synchronized Configuration getInstance(
            String configure,
            boolean ifCheckModify) throws ConfigurationException {
        try {
            Configuration tmpConf = new Configuration(configure, ifCheckModify);

            if (tmpConf != null) {
                conf = tmpConf;
            }
        } catch (ConfigurationException e) {
            if (conf == null) {
                throw e;
            }
        }

        return conf;
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
        }
        // Clears the shared instance only when this object is the one held there.
        if (conf == this) {
            conf = null;
        }
    }

    private static BufferedReader getReader(String stringConfigure) throws ConfigurationException {
        long modified = 0;

        BufferedReader br = null;

        // Text that starts with "{" and ends with "}" is the configuration itself rather than a
        // path: "{[db]; host = x; port=1}" becomes the lines "[db]", "host=x" and "port=1".
        if (stringConfigure.startsWith("{", 0) && stringConfigure.endsWith("}")) {
            // 在内存中初始化configure文件信息。
            String tmp = stringConfigure.substring(1, stringConfigure.length()).replaceAll(";", "\n").replaceAll(" ", "").replaceAll("}", "");

            br = new BufferedReader(new StringReader(tmp));

            return br;
        }

        // 每次都获取文件修改时间；
        // 如果文件修改过，则重新从文件获取信息。
        modified = new File(stringConfigure).lastModified();
        // File.lastModified gives 0 for a missing file, so a missing path never passes this test
        // and ends in the null-reader exception below rather than FileNotFoundException; a path
        // other than the last one compares against 0, so any existing file is opened.
        if (modified > (stringConfigure.equals(lastPath) ? lastModified : 0)) {
            try {
                br = new BufferedReader(new FileReader(stringConfigure));
            } catch (FileNotFoundException e) {
                throw new ConfigurationException(e.getMessage());
            }
            // Recorded only after the file opens, so a failed open leaves the previous path and
            // time in place.
            lastModified = modified;
            lastPath = stringConfigure;
        }

        if (br == null) {
            throw new ConfigurationException(String.format("Get null Reader, modified=%d, lastModified=%d", modified, lastModified));
        }

        return br;
    }

    private static BufferedReader getReader(String stringConfigure, boolean ifCheckModify) throws ConfigurationException {
        BufferedReader br = null;
        long modified = 0;

        if (stringConfigure.startsWith("{", 0) && stringConfigure.endsWith("}")) {
            // 在内存中初始化configure文件信息。
            String tmp = stringConfigure.substring(1, stringConfigure.length()).replaceAll(";", "\n").replaceAll(" ", "").replaceAll("}", "");

            br = new BufferedReader(new StringReader(tmp));

            return br;
        }

        // 每次都获取文件修改时间；
        // 如果文件修改过，则重新从文件获取信息。
        modified = new File(stringConfigure).lastModified();
        // When ifCheckModify is false this test is skipped and the file is opened in the branch
        // below, so a missing file then surfaces as FileNotFoundException wrapped in
        // ConfigurationException.
        if (ifCheckModify && modified > (stringConfigure.equals(lastPath) ? lastModified : 0)) {
            try {
                br = new BufferedReader(new FileReader(stringConfigure));
            } catch (FileNotFoundException e) {
                throw new ConfigurationException(e.getMessage());
            }
            lastModified = modified;
            lastPath = stringConfigure;
        } else if (!ifCheckModify) {
            try {
                br = new BufferedReader(new FileReader(stringConfigure));
            } catch (FileNotFoundException e) {
                throw new ConfigurationException(e.getMessage());
            }
        }

        if (br == null) {
            throw new ConfigurationException(String.format("Get null Reader, modified=%d, lastModified=%d", modified, lastModified));
        }

        return br;
    }

    /**
     * Parses line by line: blank lines and lines starting with "#" are skipped, "[name]" starts a
     * new section and "key=value" adds to the current one. Each section is appended when the next
     * header or the end of input is reached.
     */
    private void LoadInfo() throws IOException {
        String line = "";

        domainList = new SLList<domain>();
        // Collects keys that appear before any header; it is appended too, under a null name.
        domain currentDomain = new domain();
        currentDomain.keyList = new SLList<String>();

        while (true) {
            try {
                line = bReader.readLine();
            } catch (IOException e) {
                // A read error is treated as end of input, so the lines read so far are kept.
                line = null;
            }
            if (line == null) {
                try {
                    domainList.addToTail(currentDomain.name, currentDomain);
                } catch (StructException e) {
                }
                break;
            }

            line = line.trim();
            // Removing all inner spaces and tabs means values cannot contain them: "name = a b" is
            // stored as key "name" with value "ab".
            line = line.replaceAll(" ", "");
            line = line.replaceAll("\t", "");

            // 跳过注释部分
            if (line.startsWith("#") || line.length() == 0) {
                continue;
            }

            if (line.startsWith("[") && line.endsWith("]")) {
                try {
                    domainList.addToTail(currentDomain.name, currentDomain);
                } catch (StructException exception) {
                }
                currentDomain = new domain();

                // Only the text between the first "[" and the first "]" is kept, upper-cased:
                // "[Db]" becomes "DB".
                currentDomain.name = line.substring(line.indexOf((int) '[') + 1, line.indexOf((int) ']')).toUpperCase();
                currentDomain.keyList = new SLList<String>();

                continue;
            }

            // Requires a non-empty key, so "=v" and lines without "=" are ignored. Only the first
            // "=" splits, so "url=a=b" gives key "url" and value "a=b".
            if (line.indexOf((int) '=') > 0) {
                try {
                    currentDomain.keyList.addToTail(line.substring(0, line.indexOf((int) '=')).toLowerCase(),
                            line.substring(line.indexOf((int) '=') + 1, line.length()));
                } catch (StructException e) {
                }
            }
        }
    }

    /**
     * Unlike the getValue methods, does not upper-case domainName before the lookup.
     */
    public domain getNode(String domainName) {
        return domainList.get(domainName);
    }

    public String getValue(String domainName, String keyName) throws ConfigurationException {
        domain tmp = domainList.get(domainName.toUpperCase());

        String value = null;
        // The equality check uses domainName as passed, so a name not already upper-case returns
        // null without throwing; the exception is raised only when the section matches and the key
        // is missing.
        if (tmp != null && tmp.name.equals(domainName)) {
            value = tmp.keyList.get(keyName.toLowerCase());
            if (value == null) {
                throw new ConfigurationException("No configur exist by KEY[" + keyName + "]");
            }
        }

        return value;
    }

    /**
     * Returns defValue when either the section or the key is missing; never throws for a missing
     * entry.
     */
    public String getValue(String domainName, String keyName, String defValue) {
        // @formatter:off
		domain tmp = domainList.get(domainName.toUpperCase());

		String value = null;
		if (tmp != null) {
			value = tmp.keyList.get(keyName.toLowerCase());
		}

		if (value == null) {
			value = defValue;
		}
		// @formatter:on
        return value;
    }

    /**
     * Throws both when the entry is missing and when its text is not a decimal int, such as "12a"
     * or a value beyond the int range.
     */
    public int getValueInt(String domainName, String keyName) throws ConfigurationException {
        domain tmp = domainList.get(domainName.toUpperCase());

        String value = null;
        if (tmp != null) {
            value = tmp.keyList.get(keyName.toLowerCase());
        }
        if (value == null) {
            throw new ConfigurationException("No configur exist by KEY[" + keyName + "]");
        }

        int intValue = 0;
        try {
            intValue = Integer.parseInt(value);
        } catch (Exception e) {
            throw new ConfigurationException("ParseInt Failed: [" + value + "] does not contain a parsable integer.");
        }

        return intValue;
    }

    public int getValueInt(String domainName, String keyName, int defValue) {
        domain tmp = domainList.get(domainName.toUpperCase());

        String value = null;
        if (tmp != null) {
            value = tmp.keyList.get(keyName.toLowerCase());
        }

        if (value == null) {
            // The default is formatted and parsed back, so a missing entry and an unparsable one
            // both end as defValue: "port=abc" returns defValue.
            value = String.format("%d", defValue);
        }

        int intValue = 0;
        try {
            intValue = Integer.parseInt(value);
        } catch (Exception e) {
            intValue = defValue;
        }

        return intValue;
    }

    /**
     * Substring test against the stored text with only the searched value lower-cased: stored
     * "aes,sm4" matches "SM4" and also "ae".
     */
    public boolean existValue(String domainName, String keyName, String value) {
        domain tmp = domainList.get(domainName.toUpperCase());

        String configValue = null;
        if (tmp != null) {
            configValue = tmp.keyList.get(keyName.toLowerCase());
        }
        if (configValue == null) {
            return false;
        }

        return configValue.contains(value.toLowerCase());
    }
}
