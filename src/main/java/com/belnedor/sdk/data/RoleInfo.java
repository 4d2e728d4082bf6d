/*
 * Immutable holder for the role data a game reports, built by GMcenter.submitRoleInfo with the app
 * id taken from the loaded settings and handed to ApiRequests.reportRoleInfo.
 */
package com.belnedor.sdk.data;

/**
 * 上报的角色信息
 */
public class RoleInfo {
	private final String serverId;
	private final String serverName;
	private final String roleId;
	private final String roleName;
	/**
	 * Level and creation time stay strings exactly as the game passed them; nothing here parses or
	 * validates them.
	 */
	private final String roleLevel;
	private final String roleCreateTime;
	private final int appId;

	public RoleInfo(String serverId, String serverName, String roleId, String roleName, String roleLevel,
			String roleCreateTime, int appId) {
		this.serverId = serverId;
		this.serverName = serverName;
		this.roleId = roleId;
		this.roleName = roleName;
		this.roleLevel = roleLevel;
		this.roleCreateTime = roleCreateTime;
		this.appId = appId;
	}

	public String getServerId() {
		return serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public String getRoleLevel() {
		return roleLevel;
	}

	public String getRoleCreateTime() {
		return roleCreateTime;
	}

	public int getAppId() {
		return appId;
	}
}
