package com.gargoylesoftware.htmlunit.vo.fetch;

import java.util.List;

/**
 * The body rewrites to apply, in order, to a reloaded response.
 */
public class ReloadContextVo {

	private List<ContextRegexVo> contextRegexes;

	public ReloadContextVo(List<ContextRegexVo> contextRegexes) {
		this.contextRegexes = contextRegexes;
	}

	public List<ContextRegexVo> getContextRegexes() {
		return contextRegexes;
	}
}
