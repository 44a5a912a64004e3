package cn.torbenia.configuration;

import cn.torbenia.kits.structures.SLList;

/**
 * <b> 配置信息 父模块 <br>
 * </b>
 */
class domain {
	protected boolean ifFresh = false;
	/** 域名 */
	protected String name;
	/** 键值对 */
	protected SLList<String> keyList = null;

	/**
	 * Filled only by Configuration.LoadInfo. name is upper case and keyList keys are lower case.
	 */
	protected domain() {
	}
}
