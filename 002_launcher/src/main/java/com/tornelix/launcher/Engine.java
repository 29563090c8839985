/*
 * Installs and launches a Fabric-based Minecraft client on Windows x64 from three JSON
 * descriptors: Minecraft, Fabric and pack. prepare runs the install in a fixed order. Libraries
 * and the client jar are fetched into root and collected into classpath. Then come the log config,
 * assets, bundled pack files, graphics settings, a dependency check using Fabric's own version
 * classes, options.txt and finally installed.json. Each downloaded or bundled file goes through
 * Fileset.ensure with an expected hash and size. launch later combines the descriptors with the
 * classpath built by prepare into a java argument file and starts the game as a child process.
 */
package com.tornelix.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

final class Engine {
    /**
     * Upper bound in bytes (1 MiB) on how much of a fabric.mod.json is read, shared by modId and
     * checkRuntimeRequirements.
     */
    private static final int DESCRIPTOR_LIMIT = 1 << 20;
    /**
     * root is made absolute and normalized in the constructor, and game is always root/game. reuse
     * may be null, which makes existing return null for every path.
     */
    final Path root, game, reuse; final Fileset.Source source; final Consumer<String> log; final BiConsumer<Integer,Integer> progress;
    /**
     * classpath is rebuilt by each prepare call (Fabric libraries, then allowed Minecraft
     * libraries, then the client jar) and read by arguments, so launch depends on an earlier
     * prepare on the same instance.
     */
    final JsonObject minecraft, fabric, pack; final List<Path> classpath = new ArrayList<>();
    /**
     * stage holds the label most recently logged; clientVersion is the value recorded under client
     * in installed.json.
     */
    String stage = "Подготовка", clientVersion = "0.1.2-atlas";
    /**
     * Reads the three descriptors bundled as classpath resources under /meta.
     */
    Engine(Path root, Path reuse, Fileset.Source source, Consumer<String> log, BiConsumer<Integer,Integer> progress) throws Exception { this(root, reuse, source, log, progress, Fileset.resource("/meta/minecraft.json"), Fileset.resource("/meta/fabric.json"), Fileset.resource("/meta/pack.json")); }
    Engine(Path root, Path reuse, Fileset.Source source, Consumer<String> log, BiConsumer<Integer,Integer> progress, JsonObject minecraft, JsonObject fabric, JsonObject pack) throws Exception {
        // Creates the game directory up front; the reuse path is kept as given, not normalized.
        this.root=root.toAbsolutePath().normalize(); this.game=Fileset.safe(this.root,"game"); this.reuse=reuse; this.source=source; this.log=log; this.progress=progress; this.minecraft=minecraft; this.fabric=fabric; this.pack=pack; Files.createDirectories(game);
    }
    /**
     * Drops the arm64 and 32-bit Windows natives by name, then applies the rules with no features
     * enabled, so any rule requiring a feature to be true does not match.
     */
    static boolean windowsLibrary(JsonObject library) { String n=Fileset.text(library,"name"); return (!n.endsWith(":natives-windows-arm64") && !n.endsWith(":natives-windows-x86")) && rules(library,Map.of()); }
    /**
     * With no rules array the object is allowed; otherwise it starts disallowed and each rule
     * whose conditions all match sets the result from its action, so the last matching rule wins.
     * Example: [allow, disallow with os name osx] gives allow, because osx is not windows.
     */
    static boolean rules(JsonObject object, Map<String,Boolean> features) {
        if (!object.has("rules")) return true; boolean allowed=false;
        for (var item : object.getAsJsonArray("rules")) { var rule=item.getAsJsonObject(); boolean match=true;
            // The JSON arch and version values are used as regular expressions: arch must match
            // amd64 or x86_64, and version is matched against this JVM's os.version (empty if
            // unset).
            if (rule.has("os")) { var os=rule.getAsJsonObject("os"); if (os.has("name")) match&=Fileset.text(os,"name").equals("windows"); if (os.has("arch")) match&=("amd64".matches(Fileset.text(os,"arch"))||"x86_64".matches(Fileset.text(os,"arch"))); if(os.has("version")) match&=System.getProperty("os.version","").matches(Fileset.text(os,"version")); }
            // Each listed feature must equal the caller's flag, with flags the caller did not pass
            // treated as false.
            if (rule.has("features")) for(var f:rule.getAsJsonObject("features").entrySet()) match&=features.getOrDefault(f.getKey(),false)==f.getValue().getAsBoolean();
            if (match) allowed=Fileset.text(rule,"action").equals("allow");
        } return allowed;
    }
    /**
     * Candidate path inside the reuse directory for a root-relative path, passed to Fileset.ensure
     * as its copy argument; null when there is no reuse directory.
     */
    Path existing(String relative) throws Exception { return reuse==null ? null : Fileset.safe(reuse,relative); }
    /**
     * Resolves path under root and has Fileset.ensure check it against the hash stored under key,
     * using the given algorithm and the size field, with url as the download location; returns the
     * local path.
     */
    Path download(String path, JsonObject file, String key, String algorithm, Path copy) throws Exception { Path p=Fileset.safe(root,path); Fileset.ensure(source,p,URI.create(Fileset.text(file,"url")),Fileset.text(file,key),algorithm,Fileset.number(file,"size"),copy,log); return p; }
    void prepare(Settings settings) throws Exception {
        // The nickname is validated before any download, and classpath is cleared so a repeated
        // prepare does not append duplicates.
        Settings.nickname(settings.nickname); classpath.clear(); stage="Библиотеки Minecraft и Fabric"; log.accept(stage); progress.accept(0,1);
        // Progress counts every library entry, including Minecraft libraries that windowsLibrary
        // skips, so done reaches total.
        int total=minecraft.getAsJsonArray("libraries").size()+fabric.getAsJsonArray("libraries").size(); int done=0;
        // Fabric libraries come first on the classpath, and each names its own hash algorithm.
        for(var e:fabric.getAsJsonArray("libraries")) { var lib=e.getAsJsonObject(); String path="libraries/"+Fileset.text(lib,"path"); classpath.add(download(path,lib,"hash",Fileset.text(lib,"algorithm"),existing(path))); progress.accept(++done,total); }
        // Minecraft libraries use their artifact entry with SHA-1; skipped ones still advance
        // progress.
        for(var e:minecraft.getAsJsonArray("libraries")) { var lib=e.getAsJsonObject(); if(windowsLibrary(lib)){ var art=lib.getAsJsonObject("downloads").getAsJsonObject("artifact"); String path="libraries/"+Fileset.text(art,"path"); classpath.add(download(path,art,"sha1","SHA-1",existing(path))); } progress.accept(++done,total); }
        // The client jar goes last on the classpath, at versions/<id>/<id>.jar.
        String version=Fileset.text(minecraft,"id"); String clientPath="versions/"+version+"/"+version+".jar"; stage="Minecraft "+version; log.accept(stage); classpath.add(download(clientPath,minecraft.getAsJsonObject("downloads").getAsJsonObject("client"),"sha1","SHA-1",existing(clientPath)));
        // The log4j config is fetched but kept off the classpath; arguments later points the
        // logging argument at this same file.
        var log4j=minecraft.getAsJsonObject("logging").getAsJsonObject("client").getAsJsonObject("file"); download("assets/log_configs/"+Fileset.text(log4j,"id"),log4j,"sha1","SHA-1",existing("assets/log_configs/"+Fileset.text(log4j,"id"))); assets();
        // ClientUpdates gets the update URL and this Engine's bundle method as a callback.
        stage="Дополнение Рифттерры"; log.accept(stage); new ClientUpdates(this).run(settings.updateUrl,this::bundle);
        // The dependency check loads Fabric's version classes from the Fabric library jars, so it
        // runs only when some are listed. It comes after the graphics step and reads game/mods as
        // that step leaves it.
        stage="Настройки графики"; log.accept(stage); new GraphicsInstaller(this).apply(settings.graphics); if(!fabric.getAsJsonArray("libraries").isEmpty()) checkRuntimeRequirements(); options(settings.graphics);
        // installed.json is written only after every earlier step succeeded, since any exception
        // ends prepare before this line.
        Files.createDirectories(Fileset.safe(root,"natives")); Fileset.json(Fileset.safe(root,"installed.json"),Map.of("launcher",Fileset.text(pack,"version"),"client",clientVersion,"minecraft",version,"graphics",settings.graphics.name(),"verifiedAt",Instant.now().toString()));
        stage="Сборка готова"; log.accept(stage); progress.accept(1,1);
    }
    /**
     * Downloads the asset index, then each object it lists, into assets/objects/<first two hex
     * chars>/<hash>.
     */
    void assets() throws Exception {
        stage="Ресурсы: звуки, текстуры и языки"; log.accept(stage); JsonObject index=minecraft.getAsJsonObject("assetIndex"); String path="assets/indexes/"+Fileset.text(index,"id")+".json"; JsonObject objects;
        try(var reader=Files.newBufferedReader(download(path,index,"sha1","SHA-1",existing(path)),StandardCharsets.UTF_8)) { objects=JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("objects"); }
        // Several asset names may point at one content-addressed object, so
        // deduplicate by SHA-1 and let six workers download without giving two
        // threads the same output path.
        Map<String,JsonObject> unique=new LinkedHashMap<>();
        // Each hash must be 40 lowercase hex characters before it is used in a path and URL; one
        // bad entry aborts the whole step. A repeated hash replaces the earlier value but keeps
        // its position.
        for(var entry:objects.entrySet()){ JsonObject object=entry.getValue().getAsJsonObject(); String hash=Fileset.text(object,"hash"); if(!hash.matches("[0-9a-f]{40}")) throw new IOException("Некорректный индекс ресурсов"); unique.put(hash,object); }
        int total=unique.size(); AtomicInteger done=new AtomicInteger(); progress.accept(0,total);
        // The completion service lets the loop below wait for exactly total results in finishing
        // order.
        var pool=Executors.newFixedThreadPool(6); var workers=new ExecutorCompletionService<Void>(pool);
        try {
            // Example: hash ab12… gives objectPath ab/ab12…, so the file is
            // root/assets/objects/ab/ab12… and the URL ends in the same path. progress and log are
            // called concurrently from worker threads. Per-file log output is discarded; only
            // every hundredth count and the final one are logged.
            for(var entry:unique.entrySet()) workers.submit(() -> { String hash=entry.getKey(); String objectPath=hash.substring(0,2)+"/"+hash; String target="assets/objects/"+objectPath; Fileset.ensure(source,Fileset.safe(root,target),URI.create("https://resources.download.minecraft.net/"+objectPath),hash,"SHA-1",Fileset.number(entry.getValue(),"size"),existing(target),ignored->{}); int value=done.incrementAndGet(); progress.accept(value,total); if(value%100==0||value==total) log.accept("Ресурсы: "+value+" / "+total); return null; });
            // get rethrows a task's exception wrapped in ExecutionException. The catch unwraps its
            // cause when that is an Exception, and finally cancels the remaining downloads and
            // waits for the pool to stop, logging every five seconds.
            for(int i=0;i<total;i++) workers.take().get();
        } catch(ExecutionException failure) { if(failure.getCause() instanceof Exception cause) throw cause; throw failure; } finally { pool.shutdownNow(); while(!pool.awaitTermination(5,TimeUnit.SECONDS)) log.accept("Завершение сетевых запросов…"); }
    }
    /**
     * Refuses anything that is not a regular file, without following symlinks. It then copies the
     * file to backups/<random UUID>-<name>, and the random prefix keeps same-named backups apart.
     */
    void backup(Path path) throws Exception { if(!Files.isRegularFile(path,LinkOption.NOFOLLOW_LINKS)) throw new IOException("Нельзя заменить "+path.getFileName()); Path copy=Fileset.safe(root,"backups/"+UUID.randomUUID()+"-"+path.getFileName()); Files.createDirectories(copy.getParent()); Files.copy(path,copy); }
    void bundle() throws Exception {
        Set<String> managed=new HashSet<>();
        // Only file names go into managed, so a mods jar sharing a name with any pack file
        // survives the sweep below. An existing file is backed up only if it fails the SHA-256 and
        // size check. The source lambda ignores the URI and opens the classpath resource named by
        // bundle, failing when it is absent.
        for(var entry:pack.getAsJsonArray("files")) { var file=entry.getAsJsonObject(); String relative=Fileset.text(file,"path"); Path path=Fileset.safe(game,relative); managed.add(path.getFileName().toString()); if(Files.exists(path) && !Fileset.valid(path,Fileset.text(file,"hash"),"SHA-256",Fileset.number(file,"size"))) backup(path); Fileset.ensure(uri -> { var stream=Engine.class.getResourceAsStream(Fileset.text(file,"bundle")); if(stream==null) throw new IOException("Файл отсутствует в комплекте"); return stream; },path,URI.create("bundle:/client"),Fileset.text(file,"hash"),"SHA-256",Fileset.number(file,"size"),null,log); }
        // Jars in game/mods whose extension is compared case-insensitively, that are not pack
        // files and that ClientUpdates.isManaged accepts, are backed up and then deleted.
        // game/mods must exist, or Files.list throws.
        try(var stream=Files.list(Fileset.safe(game,"mods"))) { for(var path:stream.toList()) if(path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar") && !managed.contains(path.getFileName().toString()) && ClientUpdates.isManaged(path)) { backup(path); Files.delete(path); } }
    }
    /**
     * Used to pick which jars checkRuntimeRequirements reads; an empty result matches none of its
     * ids.
     */
    static String modId(Path jar) {
        // Returns "" for any failure, for a missing descriptor, or for a descriptor declared
        // larger than DESCRIPTOR_LIMIT (1 MiB). An unknown size passes the check, but the read is
        // still capped at 1 MiB.
        try(var zip=new ZipFile(jar.toFile())) { var entry=zip.getEntry("fabric.mod.json"); if(entry==null || entry.getSize()>DESCRIPTOR_LIMIT) return ""; try(var in=zip.getInputStream(entry)) { return JsonParser.parseString(new String(in.readNBytes(DESCRIPTOR_LIMIT), StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString(); } } catch(Exception e) { return ""; }
    }
    /**
     * Entry used by prepare: checks the dependencies of every recognised mod, live or not.
     */
    void checkRuntimeRequirements() throws Exception { checkRuntimeRequirements(true); }
    /** When false, only the dependencies of live mods are checked. */
    void checkRuntimeRequirements(boolean enforceKnownDependencies) throws Exception {
        // Class loader URLs are the Fabric library files under root, so they must already have
        // been downloaded.
        var urls=new ArrayList<java.net.URL>(); for(var item:fabric.getAsJsonArray("libraries")) urls.add(Fileset.safe(root,"libraries/"+Fileset.text(item.getAsJsonObject(),"path")).toUri().toURL());
        Map<String,JsonObject> managed=new HashMap<>();
        // Only jars whose descriptor id is in this fixed set are read, and a non-empty modId means
        // the fabric.mod.json entry exists for the second read. If two jars share an id, the one
        // listed later replaces the earlier.
        try(var stream=Files.list(Fileset.safe(game,"mods"))) { for(var mod:stream.toList()) if(mod.toString().endsWith(".jar") && Set.of("tornelix_client","fabric-api","tornelix_questmap","iris","sodium").contains(modId(mod))) try(var zip=new ZipFile(mod.toFile()); var in=zip.getInputStream(zip.getEntry("fabric.mod.json"))) { var json=JsonParser.parseString(new String(in.readNBytes(DESCRIPTOR_LIMIT),StandardCharsets.UTF_8)).getAsJsonObject(); managed.put(Fileset.text(json,"id"),json); } }
        // Versions that dependencies are tested against: Minecraft and loader from the
        // descriptors, java fixed at 21 (launch requires exactly 21), and each read mod's own
        // version.
        Map<String,String> installed=new HashMap<>(); installed.put("minecraft",Fileset.text(minecraft,"id")); installed.put("fabricloader",Fileset.text(fabric,"loader")); installed.put("java","21"); managed.forEach((id,json)->installed.put(id,Fileset.text(json,"version")));
        // The platform loader is the parent, not the application loader, so Fabric's classes come
        // from the listed jars; closing the loader releases them.
        try(var loader=new URLClassLoader(urls.toArray(java.net.URL[]::new),ClassLoader.getPlatformClassLoader())) {
            var versionClass=loader.loadClass("net.fabricmc.loader.api.Version"); var predicateClass=loader.loadClass("net.fabricmc.loader.api.metadata.version.VersionPredicate");
            for(var mod:managed.entrySet()) {
                // With enforcement off, only mods in ClientUpdates.LIVE_IDS are checked.
                if(!enforceKnownDependencies && !ClientUpdates.LIVE_IDS.contains(mod.getKey())) continue;
                if(!mod.getValue().has("depends")) continue;
                for(var dependency:mod.getValue().getAsJsonObject("depends").entrySet()) {
                    // A dependency with no known version fails only when it is a live id; any
                    // other unknown dependency is skipped.
                    if(!installed.containsKey(dependency.getKey())) { if(ClientUpdates.LIVE_IDS.contains(dependency.getKey())) throw new IOException("Отсутствует обязательный мод "+dependency.getKey()); continue; }
                    Object version=versionClass.getMethod("parse",String.class).invoke(null,installed.get(dependency.getKey()));
                    var predicateTexts=new ArrayList<String>();
                    // A dependency value is either a single predicate string or an array of them.
                    if(dependency.getValue().isJsonArray()) for(var item:dependency.getValue().getAsJsonArray()) predicateTexts.add(item.getAsString()); else predicateTexts.add(dependency.getValue().getAsString());
                    // Predicates are ORed. Example: for [">=0.15", "<0.10"] with loader 0.16.5,
                    // the first matches and the dependency passes.
                    boolean matches=false; for(var text:predicateTexts) { Object predicate=predicateClass.getMethod("parse",String.class).invoke(null,text); matches|=(Boolean)predicateClass.getMethod("test",Object.class).invoke(predicate,version); }
                    if(!matches) throw new IOException(mod.getKey()+" требует "+dependency.getKey()+" "+dependency.getValue()+"; в сборке "+installed.get(dependency.getKey())+". Попробуй режим без шейдеров.");
                }
            }
        }
    }
    void options(Settings.Graphics profile) throws Exception {
        Path options=Fileset.safe(game,"options.txt"); Path marker=Fileset.safe(root,"graphics-applied.txt"); Map<String,String> values=new LinkedHashMap<>();
        // Defaults are seeded only when options.txt does not exist yet.
        if(!Files.exists(options)) { values.put("lang","ru_ru"); values.put("guiScale","3"); values.put("simulationDistance","6"); }
        // renderDistance is forced only when the marker is missing or names another profile, so a
        // distance changed in-game survives relaunches with the same profile. Example: first run
        // with A writes four keys, a relaunch with A writes none, and switching to B writes only
        // renderDistance.
        if(!Files.exists(marker) || !Files.readString(marker).equals(profile.name())) values.put("renderDistance",Integer.toString(profile.distance));
        // The marker is rewritten every time, even when nothing was merged.
        if(!values.isEmpty()) mergeLines(options,values,':'); Fileset.write(marker,profile.name().getBytes(StandardCharsets.UTF_8));
    }
    static void mergeLines(Path path, Map<String,String> settings, char separator) throws Exception {
        Map<String,String> pending=new LinkedHashMap<>(settings); List<String> lines=new ArrayList<>();
        // A line whose text before the first separator is a key being set is replaced at its first
        // occurrence, and later duplicates are dropped; other lines are kept as is. Example:
        // renderDistance:12, fov:0.0, renderDistance:8 with renderDistance=10 becomes
        // renderDistance:10, fov:0.0.
        if(Files.exists(path)) for(var line:Files.readAllLines(path,StandardCharsets.UTF_8)) { int index=line.indexOf(separator); String key=index<0?"":line.substring(0,index); if(settings.containsKey(key)) { if(pending.containsKey(key)) lines.add(key+separator+pending.remove(key)); } else lines.add(line); }
        // Keys not found are appended in map order; the output uses \n breaks and ends with one
        // newline.
        pending.forEach((key,value)->lines.add(key+separator+value)); Fileset.write(path,(String.join("\n",lines)+"\n").getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Accepts a letter or digit followed by up to 252 letters, digits, dots or hyphens, plus an
     * optional :port of up to five digits that must fall in 1..65535. Returns the stripped value.
     * Example: host:70000 passes the pattern but fails the range check.
     */
    static String address(String raw) { String value=raw.strip(); if(!value.matches("[A-Za-z0-9][A-Za-z0-9.-]{0,252}(:[0-9]{1,5})?")) throw new IllegalArgumentException("Адрес сервера: имя или IP, при необходимости :порт"); int port=value.indexOf(':'); if(port>=0) { int number=Integer.parseInt(value.substring(port+1)); if(number<1||number>65535) throw new IllegalArgumentException("Порт должен быть от 1 до 65535"); } return value; }
    List<String> arguments(Settings settings, String rawAddress) throws Exception {
        Settings.nickname(settings.nickname); String address=address(rawAddress);
        // Values for the ${name} placeholders in the descriptor templates. The classpath is joined
        // with ';', the Windows separator, and both features are on so resolution and quick-play
        // arguments are included.
        Map<String,String> values=new HashMap<>(); values.put("natives_directory",root.resolve("natives").toString()); values.put("launcher_name","Tornelix"); values.put("launcher_version","0.2.3-test"); values.put("classpath",String.join(";",classpath.stream().map(Path::toString).toList())); values.put("auth_player_name",settings.nickname); values.put("version_name",Fileset.text(minecraft,"id")); values.put("game_directory",game.toString()); values.put("assets_root",root.resolve("assets").toString()); values.put("assets_index_name",Fileset.text(minecraft.getAsJsonObject("assetIndex"),"id")); values.put("auth_uuid",Settings.offlineUuid(settings.nickname).toString()); values.put("auth_access_token","0"); values.put("clientid",""); values.put("auth_xuid",""); values.put("user_type","msa"); values.put("version_type","release"); values.put("resolution_width","1280"); values.put("resolution_height","720"); values.put("quickPlayMultiplayer",address); Map<String,Boolean> features=Map.of("has_custom_resolution",true,"is_quick_play_multiplayer",true);
        // Order matters: heap and encoding flags, descriptor JVM arguments, and the logging
        // argument with ${path} set to the config from prepare. Then comes the Fabric main class,
        // after which java passes everything to the game as program arguments.
        List<String> result=new ArrayList<>(); result.add("-Xms512M"); result.add("-Xmx"+settings.memory+"M"); result.add("-Dfile.encoding=UTF-8"); var args=minecraft.getAsJsonObject("arguments"); expand(args.getAsJsonArray("jvm"),values,features,result); var logging=minecraft.getAsJsonObject("logging").getAsJsonObject("client"); result.add(Fileset.text(logging,"argument").replace("${path}",root.resolve("assets/log_configs/"+Fileset.text(logging.getAsJsonObject("file"),"id")).toString())); result.add(Fileset.text(fabric,"mainClass")); expand(args.getAsJsonArray("game"),values,features,result); return result;
    }
    static void expand(JsonArray source, Map<String,String> values, Map<String,Boolean> features, List<String> result) throws IOException {
        // Each entry is a plain string or an object whose rules decide inclusion and whose value
        // is a string or array.
        for(var item:source) { JsonElement value=item; if(item.isJsonObject()) { var object=item.getAsJsonObject(); if(!rules(object,features)) continue; value=object.get("value"); } List<String> items=new ArrayList<>(); if(value.isJsonArray()) for(var nested:value.getAsJsonArray()) items.add(nested.getAsString()); else items.add(value.getAsString());
            // Every known placeholder is substituted, so ${game_directory} becomes the game path.
            // Any ${ left over throws rather than reaching the game literally.
            for(String argument:items) { for(var pair:values.entrySet()) argument=argument.replace("${"+pair.getKey()+"}",pair.getValue()); if(argument.contains("${")) throw new IOException("Неизвестный аргумент запуска"); result.add(argument); }
        }
    }
    static String quoteArgument(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\""; }
    Process launch(Settings settings, String rawAddress) throws Exception {
        // Checks the launcher's own JVM, because the game is started with java.exe from this same
        // java.home.
        boolean windowsX64=System.getProperty("os.name").startsWith("Windows") && Set.of("amd64","x86_64").contains(System.getProperty("os.arch"));
        if(!windowsX64) throw new IOException("Эта сборка лаунчера рассчитана на Windows x64.");
        if(Runtime.version().feature()!=21) throw new IOException("Запусти через start-tornelix.cmd: необходима Java 21.");
        // Arguments are passed to java through a generated argument file.
        Path argumentFile=Fileset.safe(root,"launch.args");
        // One quoted argument per line; java expands them from the file named after @.
        Fileset.write(argumentFile,(String.join("\n",arguments(settings,rawAddress).stream().map(Engine::quoteArgument).toList())+"\n").getBytes(StandardCharsets.UTF_8));
        Path output=Fileset.safe(root,"logs/game-console.log"); Files.createDirectories(output.getParent()); Path java=Path.of(System.getProperty("java.home"),"bin","java.exe");
        // The game runs in the game directory, with stderr merged into stdout and written to
        // logs/game-console.log, replacing the previous run's log. The Process is returned without
        // waiting for it.
        return new ProcessBuilder(java.toString(),"@"+argumentFile).directory(game.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }
}
