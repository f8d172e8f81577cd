/*
 * Contract for a provider of extra attributes for a record meta, which also maps between view
 * names and PL/SQL package names.
 */
package ifs.fnd.record;

import java.util.List;

public interface IFndCustomFieldProvider
{
 
    public List<FndAttribute> getCustomFields(FndRecordMeta fndRecordMeta);

    public String getView(String plsqlPackage, String record);
    
    public String getPlsqlPackage(String fndView, String fnfRecord);
    
}
