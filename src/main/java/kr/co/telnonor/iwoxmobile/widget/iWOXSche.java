/*
 * Holds one schedule entry's display fields plus a JavaScript call that opens it. The constructor
 * stores the display fields and builds jsCommand as DocOpen('unid','form','key'); with each
 * argument escaped by jsString, and does not keep unid, formName or urlKey.
 */
package kr.co.telnonor.iwoxmobile.widget;

public class iWOXSche {
	public String from;
	public String subject;
	public String type;
	public String time;
	public String allDay;
	public String importantLevel;
	public String jsCommand;
	
	public iWOXSche(String unid, String formName, String urlKey, String from, String subject, String type, String time, String allDay, String importantLevel){
		this.from = from;
		this.subject = subject;
		this.type = type;
		this.time = time;
		this.allDay = allDay;
		this.importantLevel = importantLevel;
		this.jsCommand = "DocOpen('"+jsString(unid)+"','"+jsString(formName)+"',"+"'"+jsString(urlKey)+"');";
	}

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
					sb.append(String.format("\\u%04X", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

}
