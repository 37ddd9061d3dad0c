/*
 * Holds one form field value, chained backwards through prev, which is copied into a TemplatePage
 * global on every set and appended as a URL parameter for its form. Non-single modes keep items as
 * a list where each item is followed by a backslash, and toggleItem prepends or removes items.
 */
package unnamed;

public final class FileEntry {
	public FileEntry prev;
	public String key;
	public int formId;
	public String value;
	public int mode = 0; // 1 multiple (CSV) 2 single 3 drop-down

	public final boolean isSingle () {
		return mode >= 2;
	}
	
	public final String appendParam(String params, int index) {
		if (index==formId) {
			String n = key;
			if (n.startsWith("TMPNS-")) n= n.substring(6);
			String n2 = UiUtil.urlEncode( getValue() );
			// Empty values are skipped only for modes 1 and 2.
			if ( n2.length()>0 || mode==0 || mode>2) {
				params += "&" + n + "=" +  encodeValue(n2);
			}
		}
		return params;
	}
	
	public final String getValue () {
		// Drops the trailing separator, so a\b\ becomes a\b, which encodeValue then turns into
		// a,b.
		if (mode==1 && value.length()!=0)
			return  value.substring (0,value.length()-1);
		return value;
	}

	private final String encodeValue (String t) {
		if (mode != 1) return t; 
		return UiUtil.replaceAll (t,"\\",",",false);
	}
	
	public final void setValue (String value) {
		this.value = value;
		TemplatePage.setGlobal(key, encodeValue(getValue())); 
	}
	
	private static String wrapSeparators (String p) {
		return "\\"+p+"\\";
	}
	
	public final boolean containsItem (String subValue) {
		if (isSingle()) 
			return subValue.equals(value);
		subValue= wrapSeparators(subValue);
		// The leading backslash lets the first item match the wrapped pattern too.
		String v2 = "\\"+value;
		return -1 < v2.indexOf( subValue ); 
	}
	
	public final void toggleItem (String value){
		if (isSingle()) {
			if (value.equals(this.value)) value= "";
		} else {
			value= wrapSeparators(value);
			String v1 = "\\"+this.value;
			if (-1 <  v1.indexOf( value )) {
				value= UiUtil.replaceAll(v1,value,"\\",true).substring(1);
			} else {
				value= value.substring(1)+this.value;
			}
		}
		setValue(value);
	}
	
	public FileEntry(FileEntry prev, String key, String v, int formId) {
		this.prev = prev;
		this.key = key;
		this.formId= formId;
		setValue(v);
	}

	public final String toString() {
		return "FEl[" + key + "]" + mode;
	}
}
