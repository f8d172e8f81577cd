/*
 * Keeps an element's attributes as an ordered list of name/value pairs, with namespace
 * declarations inserted at the front so they come before ordinary attributes. toString renders the
 * list as inline text, while write passes each pair to an FndXmlWriter, namespaces through
 * writeNamespace and the rest through writeAttribute.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FndXmlElementAttributeList 
{
    private List<Entry> values = new ArrayList<Entry>();
    
    public void add(String name, String value, boolean namespace) 
    {
        // Pairs with a null name or value are dropped without error.
        if(name != null && value != null) 
        {
            if (namespace)
            {
                // Inserting at index 0 reverses namespace order: adding a and then b yields b, a,
                // then the plain attributes.
                values.add(0, new Entry(name,value, true));
            }
            else
                values.add(new Entry(name,value));
        }
    }

    public void add(String name, String value)
    {
        add(name,value,false);
    }



    public void clear()
    {
        values.clear();
    }

    public int size()
    {
        return values.size();
    }

    /**
     * Produces ' id="5" lang="en"' for two pairs, each with a leading space and the value not
     * escaped; an empty list gives an empty string.
     */
    public String toString() 
    {
        if(size() == 0)
            return "";
        else 
        {
            FndAutoString s = new FndAutoString(64);
            for (Iterator itr = values.iterator(); itr.hasNext();) 
            {
                Entry next = (Entry) itr.next();
                s.append(" ");
                s.append(next.name);
                s.append("=\"");
                s.append(next.value);
                s.append("\"");
            }
            return s.toString();
        }
    }
    
    public void write(FndXmlWriter writer) throws ParseException
    {
        if(size() == 0)
            return;
        
        for (Iterator itr = values.iterator(); itr.hasNext();) 
        {
            Entry attr = (Entry) itr.next();
            
            if(attr.isNamespace)
            {
                String name = attr.name;
                // A name like xmlns:ns becomes the prefix ns; any other name, such as plain xmlns,
                // is passed unchanged.
                if(attr.isNamespace && attr.name.startsWith("xmlns:"))
                    name = name.substring("xmlns:".length());
                writer.writeNamespace(name,attr.value);
            }
            else
            {
                writer.writeAttribute(attr.name,attr.value);
            }
        }
    }

    private static class Entry 
    {
        String name;
        String value;
        boolean isNamespace;
        
        public Entry(String name, String value) 
        {
            this(name,value,false);
        }
        
        public Entry(String name, String value, boolean ns) 
        {
            this.name = name; this.value = value; this.isNamespace = ns;
        }    

        public String toString() 
        {
            return name + "=\"" + value + "\"";
        }
    }
}
