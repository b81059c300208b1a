/*
 * Actions taken when a loaded row's key already exists in the table.
 */
package oracle.i18n.dlf;

public enum LoadingMode
{
    UPDATE_DUPLICATES,
    SKIP_DUPLICATES,
    DELETE_DUPLICATES
}
