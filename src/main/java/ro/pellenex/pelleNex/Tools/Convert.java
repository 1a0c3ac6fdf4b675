/*
 * Maps a language number to a locale tag: 2 gives hu-HU, 3 gives ro-RO, and any other number gives
 * en-US.
 */
package ro.pellenex.pelleNex.Tools;

public class Convert {
    public String getLang(int LangInt){
        String  lang="en-US";
        switch (LangInt){
            case 2: lang="hu-HU"; break;
            case 3:lang="ro-RO";
        }
        return lang;
    }

}
