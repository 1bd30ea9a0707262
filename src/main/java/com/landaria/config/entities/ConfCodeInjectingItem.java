/*
 * One code-injection rule: a regex plus either inline code or a code URL, with a type string.
 * Validation turns every missing string into an empty one and compiles the regex into
 * regexPattern. The nested enum maps the type text, compared without case, to CSS or JS.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;
import com.landaria.utils.UString;

import java.util.regex.Pattern;

public class ConfCodeInjectingItem extends ConfBase {

    @SerializedName("Regex")
    public String regex;
    public Pattern regexPattern;
    @SerializedName("Code_Url")
    public String codeUrl;
    @SerializedName("Code")
    public String code;
    @SerializedName("Type")
    public String type;

    public ConfCodeInjectingItem() {
        super();
    }

    @Override
    public void validateFields() {

        regex = AppConfig.checkAndConfigure(regex);
        code = AppConfig.checkAndConfigure(code);
        codeUrl = AppConfig.checkAndConfigure(codeUrl);
        type = AppConfig.checkAndConfigure(type);

        // The regex is already non-null here. An empty regex compiles to a pattern that matches
        // every input under find(), and an invalid one makes Pattern.compile throw
        // PatternSyntaxException out of validateFields.
        regexPattern = Pattern.compile(regex != null ? regex : "");
    }


    public enum TCodeInject {
        CSS("css"),
        JS("js");

        public String type;

        TCodeInject(String type) {
            this.type = type;
        }

        public boolean isType(String typeToCheck) {
            if (!UString.stringExists(typeToCheck))
                return false;

            // The comparison ignores case, so "CSS" matches the "css" constant.
            return type.toLowerCase().equals(typeToCheck.toLowerCase());
        }

        /** Translates the value of the <code>String</code> to the TCodeInject type
         * @returns null if no valid match was found
         * */
        public static TCodeInject getType(String typeToCheck) {
            // Null or empty text returns null, and so does any text that is neither "css" nor "js"
            // ignoring case.
            if (!UString.stringExists(typeToCheck))
                return null;

            if (CSS.type.equalsIgnoreCase(typeToCheck)) {
                return CSS;
            }
            if (JS.type.equalsIgnoreCase(typeToCheck)) {
                return JS;
            }

            return null;
        }
    }
}
