package com.valdaria.weme;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * weme의 다양한 기능을 사용하기 위해 weme를 초기화 할 때는 어떤 서버 (알파, 리얼) 및 어떤 게임을 사용할 것인지를
 * 지정하기 위해 아래의 정보가 필요하다. 이 정보는 WmCore를 시작할 때 WmCore에게 전달해 주어야 한다.
 */
public class WmConfiguration {

	/** 연결할 대상 서버를 설정한다. */
	private final WmCommonTypes.WmServerZone serverZone;
	/** 등록되어 발급된 게임 고유의 게임코드 */
	private final String gameCode;
	/** 게임에서 해당 경우 운영되고 있는 이미지의 버전을 설정한다. */
	private final String gameVersion;
	/** 마켓에 따라서 다른 서버를 사용할 때 해당 서버 정보를 설정하는 항목이다. */
	private final String domain;
	/** 게임의 마켓 정보를 설정하는 항목이다. */
	private final String marketCode;
	
	/** Configuration 을 추가할 Map */
	private final Map<String, Object> extraConfigurations = new LinkedHashMap<String, Object>();
	
	
	/**
	 * WmConfiguration 정보를 생성한다.
	 * 
	 * @param serverZone 연결할 대상 서버를 설정한다.
	 * @param gameCode 등록되어 발급된 게임 고유의 게임코드
	 * @param gameVersion 게임에서 해당 경우 운영되고 있는 이미지의 버전을 설정한다.
	 * @param domain 마켓에 따라서 다른 서버를 사용할 때 해당 서버 정보를 설정하는 항목이다.
	 * @param marketCode 게임의 마켓 정보를 설정하는 항목이다.
	 */
	public WmConfiguration(WmCommonTypes.WmServerZone serverZone, String gameCode, String gameVersion, String domain, String marketCode) {
		// No argument is checked here. WmCore.start rejects only a null configuration, and a null
		// server zone there just skips the non-real toast.
		this.serverZone = serverZone;
		this.gameCode = gameCode;
		this.gameVersion = gameVersion;
		this.domain = domain;
		this.marketCode = marketCode;
	}

	/**
	 * 게임서버의 타입을 반환 
	 * @return 게임서버 타입
	 */
	public WmCommonTypes.WmServerZone getServerZone() {
		return serverZone;
	}

	/**
	 * 등록된 게임의 게임 코드를 반환 
	 * @return 게임 코드
	 */
	public String getGameCode() {
		return gameCode;
	}

	/**
	 * 게임의 버전 정보를 반환 
	 * @return 게임 버전
	 */
	public String getGameVersion() {
		return gameVersion;
	}

	public String getDomain() {
		return domain;
	}

	public String getMarketCode() {
		return marketCode;
	}

	/**
	 * 추가적으로 필요한 Configuration 항목이 있다면 key - object 형태로 추가한다.
	 * @param key key
	 * @param object Object
	 */
	public void putConfiguration(String key, Object object){
		// Entries keep insertion order because this is a LinkedHashMap. Putting an existing key
		// replaces its value, and toString shows it at its first position.
		extraConfigurations.put(key, object);
	}
	
	/**
	 * 추가된 Configuration 항목을 조회한다. 
	 * @param key key 
	 * @return Object
	 */
	public Object getConfiguration(String key){
		// Returns null both for an absent key and for a key stored with null, so callers cannot
		// tell these apart.
		return extraConfigurations.get(key);
	}

	@Override
	public String toString() {
		return "WmConfiguration [" +
				"serverZone=" + serverZone +
				", gameCode=" + gameCode +
				", gameVersion=" + gameVersion +
				", domain=" + domain +
				", marketCode=" + marketCode +
				", extraConfigurations=" + extraConfigurations +
				"]";
	}

}
