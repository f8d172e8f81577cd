package ifs.fnd.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provides the types for FndAttributes.
 */
public final class FndAttributeType implements Serializable {

	// List of all declared attribute types. Used in factory.
	private static List<FndAttributeType> types = new ArrayList<FndAttributeType>();

	/**
	 * The name of this attribute type
	 */
	private String name;

	/**
	 * The marker that identifies this attribute type. See {@link #toAttributeType(String) }.
	 */  
	private String typeMarker;
  
	/**
	 * True iff this attribute type may be used as the type of a key attribute.
	 */
	private boolean key;
  
	/**
	 * A set of type markers that can be used as alternatives for this type marker
	 */  
	private String[] typeMarkers = new String[0];
  
	/**
	 * @param name The name of this type
	 * @param typeMarker A marker for the type
	 */
	private FndAttributeType(String name, String typeMarker) {
        	// The list types must be declared above the constants. Static initialisers run in text
        	// order, and each constant adds itself to the list during construction.
        	this(name, new String[]{typeMarker});
	}
    
	/**
	 * @param name The name of this type
	 * @param typeMarkers The markers for the type, the first one being the main marker
	 */
	private FndAttributeType(String name, String[] typeMarkers) {
        	this.name = name;
        	// The first marker is the main one. An empty array would throw here.
        	this.typeMarker = typeMarkers[0];
        	// Nothing in this class sets key to true, so isKey() returns false for every type
        	// declared here.
        	this.key = false;
		this.typeMarkers = typeMarkers;
                // Registration order is declaration order, and lookups return the first match in
                // that order.
                types.add(this);
	}
    
	/**
	 * Returns the name of this attribute type.
	 */
	public String getName() {
		return name;
	}
    
	/**
	 * Returns the type marker for this attribute type.
	 */
	public String getTypeMarker() {
		return typeMarker;
	}
	
	/**
	 * Returns the list of type markers that can be used as alternatives for this type marker
	 */
	public String[] getTypeMarkers() {
		return typeMarkers;
	}

	
	public String toString() {
		return typeMarker;
	}

	/**
	 * Returns true if this type can be used for a key attribute.
	 */
	public boolean isKey() {
		return key;
	}

	/**
	 * Returns the attribute type that corresponds to the given type marker.
	 * @return an attribute type or null if the marker cannot be mapped
	 * to an attribute type.
	 */
        public static FndAttributeType toAttributeType(String typeMarker) {
        	for (int i=0; i< types.size();i++){
        	    FndAttributeType type = types.get(i);
        	    // The main marker is compared ignoring case, but the alternates are compared
        	    // exactly. For example, "a" finds ALPHA, while "lpa" finds nothing. A null marker
        	    // returns null.
        	    if(type.getTypeMarker().equalsIgnoreCase(typeMarker)){
        		return type;
        	    } else if(Arrays.asList(type.getTypeMarkers()).contains(typeMarker)) {
        	    	return type;
        	    }
            }
 
            return null;
        }

        /**
         * Return the attribute type for the given name
         * 
         * @param name
         * @return The type of the attribute, or null if there is none
         */
        public static FndAttributeType toAttributeTypeForName(String name) {
            // Names are compared ignoring case. A null name returns null.
            for (int i = 0; i < types.size(); i++) {
                FndAttributeType type = types.get(i);
                if (type.getName().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }

	/**
	 * Alpha. The type markers are "A" and "LPA".
	 */
	public static final FndAttributeType ALPHA = new FndAttributeType("Alpha", new String[]{"A","LPA"});
  
	/**
	 * Binary. The type marker is "R.B64".
	 */
	public static final FndAttributeType BINARY = new FndAttributeType("Binary", "R.B64");

	/**
	 * Boolean. The type marker is "B".
	 */
	public static final FndAttributeType BOOLEAN = new FndAttributeType("Boolean", "B");

	/**
	 * Date. The type marker is "D".
	 */
	public static final FndAttributeType DATE = new FndAttributeType("Date", "D");

	/**
	 * Decimal. The type marker is "DEC".
	 */
	public static final FndAttributeType DECIMAL = new FndAttributeType("Decimal", "DEC");

	/**
	 * Enumeration. The type marker is "ENUM".
	 */
	public static final FndAttributeType ENUMERATION = new FndAttributeType("Enum", "ENUM");
  
	/**
	 * Integer. The type marker is "I".
	 */
	public static final FndAttributeType INTEGER = new FndAttributeType("Integer", "I");
  
	/**
	 * Number. The type marker is "N".
	 */
	public static final FndAttributeType NUMBER = new FndAttributeType("Number", "N");

	/**
	 * Text. The type markers are "T" and "LPT".
	 */
	public static final FndAttributeType TEXT = new FndAttributeType("Text", new String[]{"T","LPT"});

	/**
	 * Time. The type marker is "DT".
	 */
	public static final FndAttributeType TIME = new FndAttributeType("Time", "DT");

	/**
	 * Timestamp. The type marker is "DTS".
	 */
	public static final FndAttributeType TIMESTAMP = new FndAttributeType("Timestamp", "DTS");

        /**
	 * Variant. The type marker is "V".
	*/
	public static final FndAttributeType VARIANT = new FndAttributeType("Variant", "V");
         
	/**
	 * The aggregate attribute type. The type marker is "AGGREGATE".
	 */
	public static final FndAttributeType AGGREGATE = new FndAttributeType("Aggregate", "AGGREGATE");
	  
	/**
	 * The array attribute type. The type marker is "ARRAY".
	 */
	public static final FndAttributeType ARRAY = new FndAttributeType("Array", "ARRAY");

	/**
	 * SimpleArray. The type marker is "R.SA".
	 */
	public static final FndAttributeType SIMPLE_ARRAY =  new FndAttributeType("SimpleArray", "R.SA");  

	/**
	 * Unknown. The type marker is "UNKNOWN".
	 */
	public static final FndAttributeType UNKNOWN = new FndAttributeType("Unknown", "UNKNOWN");
}
