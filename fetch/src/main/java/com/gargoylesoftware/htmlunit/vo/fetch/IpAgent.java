package com.gargoylesoftware.htmlunit.vo.fetch;

/**
 * A proxy address from a proxy IP source: host, port, the source it came from and its kind.
 */
public class IpAgent {

	private String ip;
	private Integer port;
	private String source;
	private String type;

	public IpAgent(String ip, Integer port, String source, String type) {
		this.ip = ip;
		this.port = port;
		this.source = source;
		this.type = type;
	}

	public String getIp() {
		return ip;
	}

	public Integer getPort() {
		return port;
	}

	public String getSource() {
		return source;
	}

	public String getType() {
		return type;
	}
}
