/*
 * Enumerates identity document types, each with a code, a display label and a key string.
 * ID_CARD_TWO is the default, and fromIndex maps a list position to a type.
 */
package com.quararex.qp.modules.commons;

public enum IdCardType {
	ID_CARD_ONE("1", "一代身份证", "ID_CARD_ONE"), 
	ID_CARD_TWO("2", "二代身份证", "ID_CARD_TWO"), 
	ID_CARD_LIN("3", "临时身份证", "ID_CARD_LIN"), 
	JUN_GUAN_CARD("4", "军官证", "JUN_GUAN_CARD"), 
	HU_JI_CARD("5", "户籍证明", "HU_JI_CARD"), 
	JIA_SHI_CARD("6", "驾驶证", "JIA_SHI_CARD"), 
	GANGAO_CARD("7", "回乡证", "GANGAO_CARD"), 
	TAIWAN_CARD("8", "台胞证", "TAIWAN_CARD"), 
	PASSPORT_CARD("9", "护照", "PASSPORT_CARD"); 
	
	String code;
	String label;
	
	String key;

	IdCardType(String code, String label,String key){
		this.code = code;
		this.label = label;
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}

	public static IdCardType getDefault(){
		return IdCardType.ID_CARD_TWO;
	}
	
	/**
	 * Indexes 0, 1 and 2 give ID_CARD_TWO, GANGAO_CARD and TAIWAN_CARD. Any other index, negative
	 * ones included, gives PASSPORT_CARD.
	 */
	public static IdCardType fromIndex(int index) {
		if(index == 0) {
			return ID_CARD_TWO;
		}
		if(index == 1) {
			return GANGAO_CARD;
		}
		if(index == 2) {
			return TAIWAN_CARD;
		}
		return PASSPORT_CARD;
	}

}
