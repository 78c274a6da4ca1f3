/*
 * Announces player joins and leaves across a BungeeCord proxy by broadcasting configurable chat
 * messages. On enable it registers itself for events and copies the bundled config.yml into the
 * plugin folder if none exists. Each event handler reloads that file, so edits take effect without
 * a restart. A player's first connection to the configured default server triggers the login
 * broadcast and records the player in onlinePlayers. On disconnect, only recorded players get the
 * logout broadcast, and they are then removed from the list. Both handlers are synchronized on the
 * plugin, so the shared list is changed by one event at a time.
 */
package us.fenlelor.BungeeJoinMsg;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Main extends Plugin implements Listener {
	// Players whose login has already been announced on the default server
	ArrayList<ProxiedPlayer> onlinePlayers = new ArrayList<ProxiedPlayer>();

	@Override
	public void onEnable() {
		// The plugin registers itself as the listener, which is how its @EventHandler methods get
		// called.
		this.getProxy().getPluginManager().registerListener(this, this);
		
		if(!getDataFolder().exists())
		{
			getDataFolder().mkdir();
		}

		File configFile = new File(getDataFolder(), "config.yml");

		// Copy the bundled default config on first run
		if (!configFile.exists()) {
			try {
				configFile.createNewFile();
				try (InputStream is = getResourceAsStream("config.yml");
					 OutputStream os = new FileOutputStream(configFile)) {
					ByteStreams.copy(is, os);
				}
			} catch (IOException e) {
				throw new RuntimeException("Unable to create configuration file", e);
			}
		}
		
	}
	
    /**
     * The message is a format string whose %s gets the player's name. For example, "&e%s joined"
     * with "Steve" becomes "&eSteve joined", and then &e is turned into a colour code.
     */
    public BaseComponent[] returnLoginMsg(String player, String loginMessage) {
    	
    	return new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', String.format(loginMessage, player))).create();
    	
    }
    
    public BaseComponent[] returnLogoutMsg(String player, String logoutMessage) {
		
		return new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', String.format(logoutMessage, player))).create();
		
	}

	@EventHandler
	public synchronized void onServerConnectedEvent(ServerConnectedEvent e) {
		File configFile = new File(getDataFolder(), "config.yml");

		try {
			Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
			
			if (e.getServer().getInfo().getName().equalsIgnoreCase(config.getString("default-server"))) {
				boolean announced = false;

				// Players are matched by name, so returning to the default server later in the
				// same session does not announce them again.
				for (ProxiedPlayer player : onlinePlayers) {
					if (e.getPlayer().getName().equals(player.getName())) {
						announced = true;
						break;
					}
				}

				if (!announced) {
					ProxyServer.getInstance()
							.broadcast(returnLoginMsg(e.getPlayer().getDisplayName(), config.getString("login-message")));
					onlinePlayers.add(e.getPlayer());
				}

			}

		} catch (IOException e2) {
			throw new RuntimeException("Unable to load configuration file", e2);
		}

	}

	@EventHandler
	public synchronized void onPlayerDisconnectEvent(PlayerDisconnectEvent e) {
		File configFile = new File(getDataFolder(), "config.yml");
		
		
		try {
			Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
			
			// Players who never reached the default server were never recorded, so they leave
			// without a logout broadcast.
			for(ProxiedPlayer player : onlinePlayers) {
				if(e.getPlayer().getName().equals(player.getName())) {
					ProxyServer.getInstance().broadcast(returnLogoutMsg(e.getPlayer().getDisplayName(), config.getString("logout-message")));
					// The break right after removal keeps the loop from moving on over the changed
					// list.
					onlinePlayers.remove(e.getPlayer());
					break;
					
				}
				
			}							
		} catch (IOException e2) {
			throw new RuntimeException("Unable to load configuration file", e2);
		}
		
		
	}
}
