// Stand-in for the BungeeCord proxy: a mock ProxyServer loads plug-ins with the API's PluginManager,
// prints broadcasts and turns lines "join <player> <server>" and "quit <player>" into player events.
package proxy;

import static org.mockito.Mockito.*;

import java.io.*;
import java.util.*;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy {
	// Loads and enables the plug-ins in folder with a new PluginManager; the proxy is made once
	public static PluginManager load(File folder) {
		ProxyServer proxy = ProxyServer.getInstance();
		if (proxy == null) {
			proxy = mock(ProxyServer.class);
			when(proxy.getLogger()).thenReturn(Logger.getLogger("proxy"));
			doAnswer(i -> {
				Object[] a = i.getArguments();
				System.out.println(BaseComponent.toLegacyText(Arrays.copyOf(a, a.length, BaseComponent[].class)));
				return null;
			}).when(proxy).broadcast(any(BaseComponent[].class));
			ProxyServer.setInstance(proxy);
		}
		clearInvocations(proxy);
		PluginManager manager = new PluginManager(proxy);
		when(proxy.getPluginsFolder()).thenReturn(folder);
		when(proxy.getPluginManager()).thenReturn(manager);
		manager.detectPlugins(folder);
		manager.loadPlugins();
		manager.enablePlugins();
		return manager;
	}

	public static ProxiedPlayer player(String name) {
		ProxiedPlayer player = mock(ProxiedPlayer.class);
		when(player.getName()).thenReturn(name);
		when(player.getDisplayName()).thenReturn(name);
		return player;
	}

	public static Server server(String name) {
		// Only getInfo().getName() is set here, so other server details come back as deep-stub
		// mocks rather than real values.
		Server server = mock(Server.class, RETURNS_DEEP_STUBS);
		when(server.getInfo().getName()).thenReturn(name);
		return server;
	}

	public static void main(String[] args) throws IOException {
		PluginManager manager = load(new File(args[0]));
		Map<String, ProxiedPlayer> online = new HashMap<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] word = line.split(" ");
			if (word.length == 3 && word[0].equals("join")) {
				manager.callEvent(new ServerConnectedEvent(online.computeIfAbsent(word[1], StandInProxy::player), server(word[2])));
			} else if (word.length == 2 && word[0].equals("quit")) {
				// A quit for a name that never joined still fires a disconnect event with a fresh
				// mock player, which a real proxy would not do.
				manager.callEvent(new PlayerDisconnectEvent(online.containsKey(word[1]) ? online.remove(word[1]) : player(word[1])));
			}
		}
	}
}
