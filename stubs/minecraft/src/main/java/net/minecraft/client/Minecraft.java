// Stand-in of Minecraft's Minecraft: the client, its thread and 20-tick loop, screens, input and toasts.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.network.Connection;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.slf4j.Logger;

public class Minecraft {
    private static final Logger LOG = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;
    private static Minecraft instance;

    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final File gameDirectory;

    private final User user;
    private final Window window = new Window(1920, 1080);
    private final ToastComponent toasts = new ToastComponent();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = new ClasspathResources();
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private final Tutorial tutorial = new Tutorial();
    private final RenderTarget mainTarget = new RenderTarget();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final LevelStorageSource levelSource;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private ClientPacketListener connection;
    private volatile List<GuiGraphics.Text> lastFrame = List.of();
    private volatile GuiGraphics lastGraphics = new GuiGraphics(0, 0);
    private volatile List<GuiGraphics.Text> lastToastFrame = List.of();
    private volatile long frames;

    public Minecraft(File gameDirectory, User user) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.options = new Options(this, gameDirectory);
        this.levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static boolean renderNames() {
        return !instance.options.hideGui;
    }

    // ---- thread and loop ----

    /** Queues the task for the client thread; tasks run in order between ticks. */
    public void execute(Runnable task) {
        // The task is always queued, even when called from the client thread itself. Minecraft's
        // execute runs it at once when called on its own thread outside another task.
        tasks.add(task);
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    /** Runs the game on the calling thread (the one that made this Minecraft) until stop(). */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Runnable r = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (r != null) runTask(r);
                } catch (InterruptedException e) {
                    running = false;
                }
                continue;
            }
            next += TICK_NANOS;
            // Far behind (a long pause): catch up from now instead of ticking in a burst.
            if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime() + TICK_NANOS;
            for (Runnable r; (r = tasks.poll()) != null; ) runTask(r);
            tick();
            // Exactly one frame is drawn per tick here, so frames come at the 20-tick rate.
            // Minecraft draws frames apart from its ticks, usually many per tick.
            render();
        }
        LOG.info("Stopping!");
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        if (level != null) {
            level.disconnect();
            disconnect(new TitleScreen());
        }
    }

    private void runTask(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LOG.error("Error executing task on Render thread", e);
        }
    }

    /**
     * Only the tick events, the HUD and the open screen are ticked here. The level and the player
     * are not ticked, as they are in Minecraft's tick.
     */
    private void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        gui.tick();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void render() {
        GuiGraphics g = new GuiGraphics(getGuiWidth(), getGuiHeight());
        int mx = (int) mouseHandler.guiX(), my = (int) mouseHandler.guiY();
        if (level != null && player != null) {
            // The partial tick is always 0 here, so nothing is interpolated between ticks.
            // Minecraft passes the fraction of the current tick that has elapsed.
            levelRenderer.renderLevel(0f);
            gui.render(g, this);
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        }
        if (screen != null) {
            screen.render(g, mx, my, 0f);
            g.renderDeferredTooltip(font);
        }
        GuiGraphics t = new GuiGraphics(getGuiWidth(), getGuiHeight());
        toasts.render(t);
        lastFrame = List.copyOf(g.texts());
        lastToastFrame = List.copyOf(t.texts());
        lastGraphics = g;
        frames++;
    }

    /** How many frames have been drawn. */
    public long frames() {
        return frames;
    }

    /** The text drawn in the last frame (screen and HUD), in drawing order. */
    public List<GuiGraphics.Text> lastFrame() {
        return lastFrame;
    }

    /** All the last frame drew (screen and HUD): text, sprites, fills. */
    public GuiGraphics lastGraphics() {
        return lastGraphics;
    }

    /** The text the toasts drew in the last frame. */
    public List<GuiGraphics.Text> lastToastFrame() {
        return lastToastFrame;
    }

    public int getGuiWidth() {
        return window.getGuiScaledWidth();
    }

    public int getGuiHeight() {
        return window.getGuiScaledHeight();
    }

    // ---- screens ----

    public void setScreen(Screen next) {
        // A null screen in a world never becomes a death screen or a respawn here. In Minecraft it
        // does when the player is dead or dying.
        if (next == null && level == null) next = new TitleScreen();
        if (next != null) {
            ScreenEvent.Opening e = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (e.isCanceled()) return;
            next = e.getNewScreen();
        }
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, getGuiWidth(), getGuiHeight());
        }
    }

    /** The GUI size changed (gui scale): the screen is laid out again. */
    public void resizeDisplay() {
        if (screen != null) screen.init(this, getGuiWidth(), getGuiHeight());
    }

    // ---- worlds and servers ----

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void disconnect() {
        disconnect(new TitleScreen());
    }

    /**
     * Leaves the world: LoggingOut is posted (server and world still there), the connection closes, {@code next} opens
     * (the current server still set), and a singleplayer server is stopped and saved before this returns.
     */
    public void disconnect(Screen next) {
        ClientPacketListener c = connection;
        if (c != null) {
            if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            c.close();
        }
        IntegratedServer server = singleplayerServer;
        singleplayerServer = null;
        connection = null;
        gameMode = null;
        setScreen(next);
        if (server != null) server.halt(true);
        level = null;
        player = null;
        currentServer = null;
        if (screen == null) setScreen(new TitleScreen());
    }

    /** The login went through: the game is in the connection's world (unless that connection was given up). */
    public void enterWorld(ClientPacketListener c) {
        if (c.getConnection().getPacketListener() != c) return;
        connection = c;
        level = c.getLevel();
        player = c.getPlayer();
        gameMode = new MultiPlayerGameMode();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        setScreen(null);
    }

    /** Runs the world's started server and joins it in memory; the player arrives a moment later. */
    public void doWorldLoad(IntegratedServer server) throws IOException {
        singleplayerServer = server;
        server.start();
        try {
            ClientHandshakePacketListenerImpl.login(Connection.connect(server.localAddress()), this, new TitleScreen());
        } catch (IOException e) {
            singleplayerServer = null;
            server.halt(true);
            throw e;
        }
    }

    public void setCurrentServer(ServerData data) {
        currentServer = data;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, levelSource);
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public Entity getCameraEntity() {
        // The camera entity is always the player here. Minecraft's camera entity can be another
        // entity, such as one being spectated.
        return player;
    }

    // ---- services ----

    public User getUser() {
        return user;
    }

    public MinecraftSessionService getMinecraftSessionService() {
        return sessionService;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainTarget;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }
}
