/*
 * Renders a text template file against the incoming Navajo document. load keeps the input document
 * and access, and setTemplate gives the file path. getContent then reads the file, keeps or drops
 * each <block condition="..."> section by evaluating its condition, and replaces every unescaped
 * [path] placeholder with that property's value. It finally turns \[ and \] into plain brackets.
 * load must run before getContent, because condition evaluation and property lookup both read
 * inMessage.
 */
package com.dorritro.navajo.adapters.adapter;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.expression.api.TMLExpressionException;
import com.dexels.navajo.parser.Condition;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.Mappable;
import com.dexels.navajo.script.api.MappableException;
import com.dexels.navajo.script.api.SystemException;
import com.dexels.navajo.script.api.UserException;

import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateMap implements Mappable {

    private Navajo inMessage;
    public  String content;
    public  String template;
    private Access access;

    private static final Logger logger = LoggerFactory.getLogger(TemplateMap.class);

    public void kill() {

    }

    public void load(Access access) throws MappableException, UserException {
        this.inMessage = access.getInDoc();
        this.access = access;
    }

    public void setTemplate(String templatePath) {
        this.template = templatePath;
    }

    /**
     * Handles only the first block, then recurses on the rebuilt text until no "<block" remains.
     * The condition is taken from two characters after the first '=' to one before '>', so <block
     * condition="true"> yields true. The first "</block>" after the opening tag ends the block.
     */
    private String evaluateBlocks(String temp) {
        int blockStart = temp.indexOf("<block");
        if (blockStart == -1) {
            return temp;
        }
        StringBuilder result = new StringBuilder(temp.length());

        int blockEnd = temp.indexOf('>', blockStart);
        String condition = temp.substring(temp.indexOf('=', blockStart) + 2, blockEnd - 1);
        result.append(temp.substring(0, blockStart));
        try {
            boolean matches = Condition.evaluate(condition, inMessage, access);
            if (matches) {
                result.append(temp.substring(blockEnd + 1, temp.indexOf("</block>", blockEnd)));
            }
            result.append(temp.substring(temp.indexOf("</block>", blockEnd) + ("</block>").length()));
        } catch (TMLExpressionException | SystemException e) {
            logger.error("Error in evaluating : ", e);
        }

        return evaluateBlocks(result.toString());
    }

    public String getContent() {
        // Blocks are resolved first, so placeholders inside dropped blocks are never looked up.
        // The file is read again on every call.
        this.content = evaluateBlocks(getTemplateAsString());
        this.content = generateContent(this.content);
        return this.content;
    }

    public void store() throws MappableException, UserException {
    }

    /**
     * Each pass takes the first unescaped placeholder and replaces all its occurrences. The loop
     * goes on until none is left, so a placeholder that resolves to nothing still disappears.
     */
    private String generateContent(String templateString) {
        if (templateString != null) {
            String obj = getFirstMappableObject(templateString);
            while (obj != null) {
                String val = getPropertyValue(obj);
                if (val == null) {
                    val = "";
                } else {
                    // Brackets in a value become spaces, so "a[b]" becomes "a b ", and an inserted
                    // value cannot be taken for a new placeholder.
                    val = val.replace('[', ' ').replace(']', ' ');
                }
                templateString = replaceString(templateString, obj, val);
                obj = getFirstMappableObject(templateString);
            }
        }
        templateString = replaceString(templateString, "\\[", "[");
        templateString = replaceString(templateString, "\\]", "]");
        return templateString;
    }

    /**
     * Strips the brackets, so "[/Msg/Prop]" looks up "/Msg/Prop". A missing property or any other
     * failure is logged and yields an empty string.
     */
    private String getPropertyValue(String obj) {
        try {
            String propName = obj.substring(1, obj.indexOf("]"));
            return this.inMessage.getProperty(propName).getValue();
        } catch (Exception e) {
            logger.warn("Could not find matching property for: {}", obj);
        }
        return "";
    }

    /**
     * Starts at the first unescaped '[' and runs to the next ']' inclusive; that closing search
     * does not skip escaped brackets.
     */
    private String getFirstMappableObject(String input) {
        int index = getNonEscapedIndexOf(input, "[", 0);
        if (index >= 0) {
            return input.substring(index, input.indexOf("]", index) + 1);
        }
        return null;
    }

    /**
     * Reads the whole file in 1024-character chunks with the platform default charset. Returns
     * null if the file does not exist or reading fails.
     */
    private String getTemplateAsString() {
        try {

            File f = new File(this.template);
            if (!f.exists()) {
                return null;
            }
            StringWriter buffer = new StringWriter();
            try (FileReader fr = new FileReader(f)) {
                int read = 0;
                char[] charbuf = new char[1024];
                while ((read = fr.read(charbuf)) > 0) {
                    buffer.write(charbuf, 0, read);
                }
            }
            return buffer.toString();

        } catch (Exception e) {
            logger.error("Error: ", e);
        }
        return null;
    }

    /**
     * Replaces literal text, not a regular expression, recursing from the start after each
     * replacement. with must therefore not contain regex, or the recursion never ends.
     */
    public String replaceString(String temp, String regex, String with) {
        int index = temp.indexOf(regex);
        if (index > -1) {
            String top = temp.substring(0, index);
            String bottom = temp.substring(index + regex.length());

            return replaceString(top + with + bottom, regex, with);
        } else {
            return temp;
        }
    }

    /**
     * Skips any match directly preceded by a backslash. In 01234\[789[noot the '[' at 6 follows
     * '\' at 5, so the search resumes at 7 and returns 10.
     */
    private int getNonEscapedIndexOf(String s, String toFind, int offset) {
        int index = s.indexOf(toFind, offset);
        if (index >= 0) {
            if (index > 0 && "\\".equals(s.substring(index - 1, index))) {
                return getNonEscapedIndexOf(s, toFind, index + 1);
            }
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Runs the helpers on fixed strings without load, so inMessage is null. The property lookup
     * fails and yields "", and the last line prints 01234[789pi[et]apenaaaaap.
     */
    public static void main(String[] args) {
        String temp = "<html><block condition=\"true\"><tr></tr></block></html>";
        TemplateMap m = new TemplateMap();
        String r = m.evaluateBlocks(temp);
        System.err.println("r = \n" + r);
        String s = m.replaceString("Eeen aap die graag aap doet aap", "aap", "noot");
        System.err.println(s);
        int i = m.getNonEscapedIndexOf("01234\\[789[nootnoot]pi\\[et\\]apenaaaaap", "[", 0);
        System.err.println("i=" + i);
        int j = m.getNonEscapedIndexOf("01234\\[789[nootnoot]pi\\[et\\]apenaaaaap", "]", 0);
        System.err.println("j=" + j);
        String obj = m.getFirstMappableObject("01234\\[789[nootnoot]pi\\[et\\]apenaaaaap");
        System.err.println("Obj: " + obj);
        String content = m.generateContent("01234\\[789[nootnoot]pi\\[et\\]apenaaaaap");
        System.err.println("Content: " + content);

    }
}
