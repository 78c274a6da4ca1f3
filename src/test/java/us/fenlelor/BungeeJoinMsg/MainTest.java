package us.fenlelor.BungeeJoinMsg;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.*;
import static proxy.StandInProxy.*;

import java.nio.file.*;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.PluginManager;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

public class MainTest {
	@Rule
	public TemporaryFolder plugins = new TemporaryFolder();
	PluginManager manager;
	Path config;

	// Loads the built jar from a new plugins folder, as the proxy does
	void start() throws Exception {
		Files.copy(Paths.get("target/BungeeJoinMsg-1.0.jar"), plugins.getRoot().toPath().resolve("a.jar"));
		config = plugins.getRoot().toPath().resolve("BungeeJoinMsg/config.yml");
		manager = load(plugins.getRoot());
	}

	String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file));
	}

	void join(ProxiedPlayer player, String server) {
		manager.callEvent(new ServerConnectedEvent(player, server(server)));
	}

	List<String> broadcasts() {
		ArgumentCaptor<BaseComponent[]> sent = ArgumentCaptor.forClass(BaseComponent[].class);
		// atLeast(0) lets the check pass when nothing was broadcast, so an empty list comes back
		// instead of a failure.
		verify(ProxyServer.getInstance(), atLeast(0)).broadcast(sent.capture());
		clearInvocations(ProxyServer.getInstance());
		return sent.getAllValues().stream().map(BaseComponent::toLegacyText).collect(Collectors.toList());
	}

	@Test
	public void enableWritesDefaultConfigOnlyOnFirstStart() throws Exception {
		start();
		// On the first start the bundled config.yml must be copied byte for byte.
		assertEquals(read(Paths.get("src/main/resources/config.yml")), read(config));
		Files.write(config, "default-server: hub\n".getBytes());
		// A second load over the same folder must leave the edited file untouched.
		load(plugins.getRoot());
		assertEquals("default-server: hub\n", read(config));
	}

	@Test
	public void loginIsAnnouncedOnFirstReachOfDefaultServer() throws Exception {
		start();
		ProxiedPlayer steve = player("Steve");
		// The upper-case name is expected to count as the default server, so the match ignores
		// case.
		join(steve, "LOBBY");
		assertEquals(asList("§f§eSteve §ajoined the network"), broadcasts());
		join(steve, "hub");
		join(steve, "lobby");
		join(player("Alex"), "hub");
		// Steve reaching the default server again and Alex reaching "hub" must both stay silent.
		assertEquals(asList(), broadcasts());
		// The config is edited without reloading, so the next message must reflect the file as it
		// is read at join time.
		Files.write(config, read(config).replace("&ajoined", "&bis on").getBytes());
		join(player("Alex"), "lobby");
		assertEquals(asList("§f§eAlex §bis on the network"), broadcasts());
	}

	@Test
	public void logoutIsAnnouncedOnlyForAnnouncedPlayers() throws Exception {
		start();
		ProxiedPlayer steve = player("Steve"), alex = player("Alex");
		join(steve, "lobby");
		join(alex, "hub");
		// Discards the join broadcasts so that only the leave messages are compared.
		broadcasts();
		manager.callEvent(new PlayerDisconnectEvent(steve));
		manager.callEvent(new PlayerDisconnectEvent(alex));
		assertEquals(asList("§f§eSteve §cleft the network"), broadcasts());
		// A fresh player named Steve is announced again after the earlier Steve disconnected.
		join(player("Steve"), "lobby");
		assertEquals(asList("§f§eSteve §ajoined the network"), broadcasts());
	}
}
