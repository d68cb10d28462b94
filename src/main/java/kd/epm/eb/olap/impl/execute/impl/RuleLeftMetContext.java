/*
 * Holds three independent boolean flags for text, enum and date, each false until its setter runs.
 * Nothing here validates the flags or ties one to another.
 */
package kd.epm.eb.olap.impl.execute.impl;

public class RuleLeftMetContext {

	private boolean textMet;
	
	private boolean enumMet;
	
	private boolean dateMet;

	public boolean isTextMet() {
		return textMet;
	}

	public void setTextMet(boolean textMet) {
		this.textMet = textMet;
	}

	public boolean isEnumMet() {
		return enumMet;
	}

	public void setEnumMet(boolean enumMet) {
		this.enumMet = enumMet;
	}

	public boolean isDateMet() {
		return dateMet;
	}

	public void setDateMet(boolean dateMet) {
		this.dateMet = dateMet;
	}
}
