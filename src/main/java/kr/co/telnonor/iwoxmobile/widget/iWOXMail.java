/*
 * Holds one mail entry's display fields plus a JavaScript call that opens it. The constructor
 * stores the display fields and builds jsCommand as DocOpen('unid','form','key'); with each
 * argument escaped by jsString, and does not keep unid, formName or urlKey themselves.
 */
package kr.co.telnonor.iwoxmobile.widget;

public class iWOXMail {
	public String from;
	public String subject;
	public String datetime;
	public String attach;
	public String important;
	public String etc1;
	public String jsCommand;
	
	public iWOXMail(String unid, String formName, String urlKey, String from, String subject, String datetime, String attach, String important, String etc1){
		this.from = from;
		this.subject = subject;
		this.datetime = datetime;
		this.attach = attach;
		this.important = important;
		this.etc1 = etc1;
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
