/*
 * Language-tag handling: NONE keeps values as read, BCP47 normalizes them.
 */
package oracle.i18n.dlf;

public enum LangTag
{
    NONE,
    BCP47
}
