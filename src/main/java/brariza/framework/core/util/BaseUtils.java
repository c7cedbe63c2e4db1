package brariza.framework.core.util;

/**
 * 프레임워크 공통 유틸리티.
 */
public class BaseUtils {

	/** 프레임워크 홈 디렉토리(시스템 프로퍼티 fwk.home, 없으면 현재 디렉토리)를 반환한다. */
	public static String getFwkHome() {
		return System.getProperty("fwk.home", ".");
	}
}
