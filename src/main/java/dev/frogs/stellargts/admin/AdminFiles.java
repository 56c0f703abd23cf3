/*
 * Lets an admin view and edit a fixed set of YAML settings files and webhook JSON files under one
 * root folder. YAML text is parsed to a node tree, merged with an optional default template,
 * flattened by walk into dotted-key Field entries, and edited by patch, which converts each
 * submitted value, swaps it into the tree while keeping its comments, and serializes the result.
 * JSON documents are shown by redactedJson with secret values masked and rebuilt by replaceJson
 * from the saved file. Neither patch nor replaceJson saves anything; callers pass the returned
 * text to write along with the hash of the content they last read.
 */
package dev.frogs.stellargts.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Holds no mutable state beyond the root and the template function, and builds a fresh Yaml
 * instance for every parse or dump.
 */
public final class AdminFiles {
    // Placeholder sent instead of secret values; swapped back for the saved value on replace.
    public static final String KEEP = "<unchanged secret>";
    /**
     * key is the dotted path, type is boolean, integer, number, text or list, and value is blank
     * for secrets while configured still reports whether the real value is non-blank.
     */
    public record Field(String key,String type,String value,boolean secret,boolean configured,boolean restart) {}
    /**
     * Only these exact names, plus webhook JSON names checked in path, can be opened.
     */
    private static final Set<String> YAML=Set.of("config.yml","commerce.yml","display.yml","guis.yml","locale.yml","cross-server.yml","admin.yml","server-shop.yml");
    /**
     * Pretty-prints output and leaves characters such as < and > unescaped, so the KEEP
     * placeholder is written as plain text.
     */
    private static final Gson GSON=new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * root is absolute and normalized so that path can compare resolved files against it with
     * startsWith; defaults maps a document name to template YAML, and a blank result means no
     * template.
     */
    private final Path root; private final Function<String,String> defaults;
    /**
     * Every name maps to an empty template, so document never merges defaults.
     */
    public AdminFiles(Path root){this(root,name->"");}
    /**
     * root is normalized here once, because path only normalizes the resolved child.
     */
    public AdminFiles(Path root,Function<String,String> defaults){this.root=root.toAbsolutePath().normalize(); this.defaults=defaults;}
    /**
     * The webhook pattern allows no dots or slashes in the base name, so "webhooks/../config.yml"
     * is rejected by the pattern before the startsWith check. A symbolic link at the file or at
     * its folder is refused as well, even when it stays inside root.
     */
    public Path path(String name){ if(!(YAML.contains(name)||name.matches("webhooks/(?:[a-z0-9][a-z0-9_-]{0,90})\\.json"))) throw new IllegalArgumentException("Unsupported GTS document"); var file=root.resolve(name).normalize(); if(!file.startsWith(root)||Files.isSymbolicLink(file)||Files.isSymbolicLink(file.getParent())) throw new IllegalArgumentException("Unsafe document path"); return file;}
    /**
     * A missing or unreadable webhooks folder is swallowed and leaves only the YAML names. At most
     * 64 webhook files are listed, after sorting, and the final filter drops any name whose file
     * does not exist.
     */
    public List<String> documents(){var names=new ArrayList<String>(YAML.stream().sorted().toList()); try(var files=Files.list(root.resolve("webhooks"))) {files.filter(Files::isRegularFile).map(p->"webhooks/"+p.getFileName()).filter(p->p.matches("webhooks/[a-z0-9][a-z0-9_-]{0,90}\\.json")).sorted().limit(64).forEach(names::add);} catch(Exception ignored){} return names.stream().filter(n->Files.exists(path(n))).toList();}
    /**
     * Files over 2,000,000 bytes are refused before reading; IllegalArgumentException from path
     * passes through unwrapped, and only IOException becomes IllegalStateException.
     */
    public String read(String name){try{var file=path(name); if(Files.size(file)>2_000_000) throw new IllegalArgumentException("Document exceeds editor limit"); return Files.readString(file);}catch(IOException e){throw new IllegalStateException("Unable to read GTS document",e);}}
    /**
     * Returns 64 lowercase hex characters of the SHA-256 of the UTF-8 bytes, which write compares
     * against the caller's expected hash.
     */
    public static String hash(String text){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * Loading rejects duplicate keys, any alias to a collection, nesting past 24 levels and text
     * over 2,000,000 code points. Comments are kept in both loading and dumping so a patched file
     * keeps them, and unlimited width with no line splitting stops long values from being
     * rewrapped.
     */
    private static Yaml yaml(){LoaderOptions load=new LoaderOptions(); load.setAllowDuplicateKeys(false); load.setMaxAliasesForCollections(0); load.setNestingDepthLimit(24); load.setCodePointLimit(2_000_000); DumperOptions dump=new DumperOptions(); dump.setProcessComments(true); dump.setIndent(2); dump.setIndicatorIndent(2); dump.setIndentWithIndicator(true); dump.setWidth(Integer.MAX_VALUE); dump.setSplitLines(false); load.setProcessComments(true); return new Yaml(new SafeConstructor(load),new Representer(dump),dump,load);}
    /**
     * compose returns the raw node tree rather than Java objects, which keeps tags, styles and
     * comments available for patch to edit.
     */
    private static Node parse(String text){Node node=yaml().compose(new StringReader(text)); if(!(node instanceof MappingNode)) throw new IllegalArgumentException("Expected a mapping document"); validateTree(node,0,Collections.newSetFromMap(new IdentityHashMap<>())); return node;}
    /**
     * An identity set catches one node object reached twice, which is how shared alias nodes would
     * show up. Each mapping key must be a scalar, unique within its mapping, and not the "<<"
     * merge key.
     */
    private static void validateTree(Node node,int depth,Set<Node> visited){if(depth>24||!visited.add(node))throw new IllegalArgumentException("Aliases and recursive documents are not editable"); if(node instanceof MappingNode m){HashSet<String> keys=new HashSet<>(); for(NodeTuple pair:m.getValue()){if(!((pair.getKeyNode() instanceof ScalarNode key)&&keys.add(key.getValue())&&!key.getValue().equals("<<")))throw new IllegalArgumentException("Duplicate, merged or complex setting keys are not editable"); validateTree(pair.getValueNode(),depth+1,visited);}} else if(node instanceof SequenceNode s)for(Node child:s.getValue())validateTree(child,depth+1,visited);}
    /**
     * Matching ignores case, so "Storage.MySQL.Password" counts. For example
     * "webhooks.discord.url" is secret through ".url", and "hooks.urls.0" through ".urls.".
     */
    public static boolean secret(String key){String k=key.toLowerCase(java.util.Locale.ROOT); return k.equals("cross-server-gts")||k.equals("storage.mysql.parameters")||k.contains("password")||k.contains("passkey")||k.contains("secret")||k.contains("token")||k.contains("authorization")||k.endsWith(".default-url")||k.equals("url")||k.equals("urls")||k.endsWith(".url")||k.endsWith(".urls")||k.contains(".urls.");}
    /**
     * && binds tighter than ||, so every key in cross-server.yml needs a restart, while in
     * server-shop.yml and config.yml only keys under the listed prefixes do.
     */
    public static boolean restart(String doc,String key){return doc.equals("cross-server.yml")||doc.equals("server-shop.yml")&&(key.startsWith("aliases.")||key.startsWith("currency-migration."))||doc.equals("config.yml")&&(key.startsWith("storage.")||key.startsWith("economy."));}

    /**
     * Two different tree paths can flatten to one dotted key, for example a top-level key "a.b"
     * and key "b" inside mapping "a"; such a document is rejected because patch could not tell
     * which one a change means.
     */
    public List<Field> fields(String name){var out=new ArrayList<Field>(); walk(document(name),"",name,out,0); var paths=new HashSet<String>(); for(var field:out) if(!paths.add(field.key())) throw new IllegalArgumentException("Ambiguous setting path: "+field.key()); return out;}
    /**
     * The template is merged into the parsed file, so default keys missing from the file appear as
     * fields and are also written out by patch. A non-blank template must itself parse as a
     * mapping.
     */
    private Node document(String name){var current=parse(read(name)); var template=defaults.apply(name); if(!template.isBlank()) merge((MappingNode)current,(MappingNode)parse(template)); return current;}
    /**
     * Only keys absent from the current mapping are added, and the default pair object itself is
     * inserted. When both sides hold a mapping under a key the merge recurses, and any other
     * existing value is kept unchanged. The key casts rely on parse having already required scalar
     * keys.
     */
    private static void merge(MappingNode current,MappingNode defaults){for(var pair:defaults.getValue()){var key=((ScalarNode)pair.getKeyNode()).getValue(); var existing=current.getValue().stream().filter(e->((ScalarNode)e.getKeyNode()).getValue().equals(key)).findFirst(); if(existing.isEmpty()) current.getValue().add(pair); else if(existing.get().getValueNode() instanceof MappingNode child&&pair.getValueNode() instanceof MappingNode model) merge(child,model);}}
    /**
     * Appends one Field per scalar or list leaf, in document order; an empty mapping adds nothing.
     */
    private static void walk(Node node,String prefix,String doc,List<Field> out,int depth){
        // Repeats the parse-time depth limit, since merged template content is walked too.
        if(depth>24) throw new IllegalArgumentException("Document nesting exceeds editor limit");
        // Nested keys are joined with dots, so {storage: {type: json}} gives the key
        // "storage.type".
        if(node instanceof MappingNode m) for(var pair:m.getValue()){if(!(pair.getKeyNode() instanceof ScalarNode key)) throw new IllegalArgumentException("Non-scalar setting key"); walk(pair.getValueNode(),prefix.isEmpty()?key.getValue():prefix+"."+key.getValue(),doc,out,depth+1);}
        else if(node instanceof ScalarNode scalarNode){var type=scalarNode.getTag().equals(Tag.BOOL)?"boolean":scalarNode.getTag().equals(Tag.INT)?"integer":scalarNode.getTag().equals(Tag.FLOAT)?"number":"text"; out.add(new Field(prefix,type,secret(prefix)?"":scalarNode.getValue(),secret(prefix),!scalarNode.getValue().isBlank(),restart(doc,prefix)));}
        else if(node instanceof SequenceNode sequenceNode){var array=new JsonArray(); for(var value:sequenceNode.getValue()) if(value instanceof ScalarNode scalar) array.add(scalar.getValue()); else throw new IllegalArgumentException("Only scalar setting lists are editable"); out.add(new Field(prefix,"list",secret(prefix)?"":GSON.toJson(array),secret(prefix),!array.isEmpty(),restart(doc,prefix)));}
    }

    /**
     * read runs first so path and size checks fail early. The tree edited here is parsed anew,
     * separate from the one fields walked. Each key must be a listed field, and two groups of keys
     * are refused outright. The serialized result is parsed once more, so text that could not be
     * reopened by the editor is never returned.
     */
    public String patch(String name,JsonObject changes){read(name); var known=new HashMap<String,Field>(); for(var field:fields(name)) known.put(field.key(),field); var document=document(name); if(changes.size()>100) throw new IllegalArgumentException("At most 100 settings per commit"); for(var entry:changes.entrySet()){var field=known.get(entry.getKey()); if(field==null) throw new IllegalArgumentException("Unknown setting: "+entry.getKey()); if(name.equals("cross-server.yml")&&entry.getKey().equals("cross-server-gts")) throw new IllegalArgumentException("Federation passkeys remain console-managed"); if(name.equals("server-shop.yml")&&entry.getKey().startsWith("currency-migration.")) throw new IllegalArgumentException("Currency migration remains filesystem-managed; settle old liabilities and follow SERVER_SHOP.md"); var value=value(field,entry.getValue()); if(!replace((MappingNode)document,entry.getKey(),"",value)) throw new IllegalArgumentException("Setting does not exist");} var writer=new StringWriter(); yaml().serialize(document,writer); var result=writer.toString(); parse(result); return result;}
    /**
     * Lists must be JSON arrays of at most 256 items, each at most 512 characters, and become
     * double-quoted strings. Scalars are limited to 4096 characters for secrets and 8192
     * otherwise. Integers must lie within 0 to Integer.MAX_VALUE and are rewritten in canonical
     * form, so "007" is stored as 7. Numbers must be finite and within 0 to 90,000,000,000 and
     * keep the submitted text. Text is double-quoted while booleans and numbers are written plain.
     */
    private static Node value(Field f,JsonElement input){if(f.type().equals("list")){if(!input.isJsonArray()||input.getAsJsonArray().size()>256)throw new IllegalArgumentException("List must contain at most 256 entries"); var values=new ArrayList<Node>(); for(var item:input.getAsJsonArray()){var s=item.getAsString(); text(s,512); values.add(new ScalarNode(Tag.STR,s,null,null,DumperOptions.ScalarStyle.DOUBLE_QUOTED));} return new SequenceNode(Tag.SEQ,values,DumperOptions.FlowStyle.BLOCK);} String s=input.getAsString(); text(s,f.secret()?4096:8192); Tag tag=Tag.STR; if(f.type().equals("boolean")){if(!(s.equals("true")||s.equals("false")))throw new IllegalArgumentException("Expected true or false"); tag=Tag.BOOL;} else if(f.type().equals("integer")){long n;try{n=Long.parseLong(s);}catch(Exception e){throw new IllegalArgumentException("Expected an integer");} if(n<0||n>Integer.MAX_VALUE) throw new IllegalArgumentException("Integer outside supported range"); tag=Tag.INT; s=Long.toString(n);} else if(f.type().equals("number")){double d;try{d=Double.parseDouble(s);}catch(Exception e){throw new IllegalArgumentException("Expected a number");} if(!Double.isFinite(d)||d<0||d>90_000_000_000.0) throw new IllegalArgumentException("Number outside supported range"); tag=Tag.FLOAT;} validate(f.key(),s); return new ScalarNode(tag,s,null,null,tag.equals(Tag.STR)?DumperOptions.ScalarStyle.DOUBLE_QUOTED:DumperOptions.ScalarStyle.PLAIN);}
    /**
     * Applies key-specific rules after type conversion. Any key ending in "port" must parse as a
     * long from 1 to 65535; a non-numeric value there throws NumberFormatException, which is
     * itself an IllegalArgumentException. The SQLite file is rejected if it contains "..", a
     * colon, or a leading slash or backslash.
     */
    private static void validate(String key,String s){if(key.equals("storage.type")&&!Set.of("json","sqlite","mysql").contains(s))throw new IllegalArgumentException("Storage must be json, sqlite or mysql"); if(key.equals("economy.mode")&&!Set.of("scoreboard","pixelmon","vault","experience").contains(s))throw new IllegalArgumentException("Unsupported economy mode"); if(key.equals("trades.tax-seller-multiplier")&&Double.parseDouble(s)>1)throw new IllegalArgumentException("Seller multiplier must be between 0 and 1"); if(key.endsWith("port")&&(Long.parseLong(s)<1||Long.parseLong(s)>65535))throw new IllegalArgumentException("Port must be 1-65535"); if(key.equals("gui.page-size")&&(Integer.parseInt(s)<1||Integer.parseInt(s)>21))throw new IllegalArgumentException("Chest page size must be 1-21"); if(key.equals("storage.sqlite.file")&&(s.contains("..")||s.contains(":")||s.startsWith("/")||s.startsWith("\\")))throw new IllegalArgumentException("SQLite file must stay inside the GTS config folder");}
    /**
     * Allows line feed and tab but rejects every other character below 32, including carriage
     * return, and any text longer than max.
     */
    private static void text(String s,int max){if(s.length()>max||s.chars().anyMatch(c->c<32&&c!=10&&c!=9)||s.indexOf(13)>=0)throw new IllegalArgumentException("Invalid setting text");}
    /**
     * Matches the full dotted path while descending only into mappings whose path is a prefix of
     * it. The old value's block and inline comments are moved onto the replacement before the pair
     * is swapped, so they survive serialization. Returns false when no such path exists.
     */
    private static boolean replace(MappingNode map,String path,String prefix,Node replacement){for(int i=0;i<map.getValue().size();i++){var pair=map.getValue().get(i); if(pair.getKeyNode() instanceof ScalarNode key){String full=prefix.isEmpty()?key.getValue():prefix+"."+key.getValue(); if(full.equals(path)){replacement.setBlockComments(pair.getValueNode().getBlockComments()); replacement.setInLineComments(pair.getValueNode().getInLineComments()); map.getValue().set(i,new NodeTuple(pair.getKeyNode(),replacement)); return true;} if(pair.getValueNode() instanceof MappingNode child&&path.startsWith(full+".")&&replace(child,path,full,replacement))return true;}} return false;}

    /**
     * Parses the saved JSON and masks secret subtrees before pretty-printing, for example
     * {"token":"abc","name":"x"} becomes {"token":"<unchanged secret>","name":"x"}.
     */
    public String redactedJson(String name){return GSON.toJson(redact(JsonParser.parseString(read(name)),""));}
    /**
     * A secret path replaces its whole subtree, objects or arrays included. Array items keep the
     * parent prefix, so items under "urls" are masked together with their array.
     */
    private static JsonElement redact(JsonElement node,String prefix){if(secret(prefix))return new JsonPrimitive(KEEP); if(node.isJsonObject()){var out=new JsonObject(); node.getAsJsonObject().entrySet().forEach(entry->out.add(entry.getKey(),redact(entry.getValue(),prefix.isEmpty()?entry.getKey():prefix+"."+entry.getKey()))); return out;} if(node.isJsonArray()){var out=new JsonArray(); for(var e:node.getAsJsonArray()) out.add(redact(e,prefix)); return out;} return node.deepCopy();}
    /**
     * Edits are capped at 32768 characters and must be a JSON object. A missing file counts as an
     * empty object, so any placeholder then fails in restore. next is changed in place, and the
     * returned text is not saved here.
     */
    public String replaceJson(String name,String edited){if(edited.length()>32768)throw new IllegalArgumentException("JSON editor limit is 32768 characters"); var next=JsonParser.parseString(edited); if(!next.isJsonObject())throw new IllegalArgumentException("Expected a JSON object"); JsonElement old=Files.exists(path(name))?JsonParser.parseString(read(name)):new JsonObject(); restore(next,old,""); return GSON.toJson(next);}
    /**
     * The placeholder is accepted only at a secret key that already has a saved value there. Array
     * items keep the parent path and are matched to the old item that redacts to the same text, or,
     * when none does and no item was added or removed, to the old item at the same index. Entries
     * are copied first because the object is changed while it is walked.
     */
    private static void restore(JsonElement next,JsonElement old,String path){if(next.isJsonObject())for(var e:List.copyOf(next.getAsJsonObject().entrySet())){var prior=old!=null&&old.isJsonObject()?old.getAsJsonObject().get(e.getKey()):null; var key=path.isEmpty()?e.getKey():path+"."+e.getKey(); if(e.getValue().isJsonPrimitive()&&e.getValue().getAsString().equals(KEEP)){if(!secret(key)||prior==null)throw new IllegalArgumentException("No saved secret at "+key); next.getAsJsonObject().add(e.getKey(),prior.deepCopy());} else restore(e.getValue(),prior,key);} else if(next.isJsonArray()){var items=next.getAsJsonArray(); var olds=old!=null&&old.isJsonArray()?old.getAsJsonArray():new JsonArray(); for(int i=0;i<items.size();i++){var item=items.get(i); JsonElement prior=olds.size()==items.size()?olds.get(i):null; if(prior==null||!redact(prior,path).equals(item))for(var candidate:olds)if(redact(candidate,path).equals(item)){prior=candidate; break;} restore(item,prior,path);}}}
    /**
     * The hash must match the current text, or the hash of "" when the file is missing, which
     * refuses edits made from a stale read. Each commit gets a backup folder named by milliseconds
     * and a random UUID, and the existing file is copied there before the atomic replace.
     * IllegalArgumentException is rethrown as is, and other failures are wrapped. Returns the
     * backup folder name.
     */
    public String write(String name,String expectedHash,String content){if(!hash(Files.exists(path(name))?read(name):"").equals(expectedHash))throw new IllegalArgumentException("Document changed. Refresh before applying"); try{var target=path(name); var backup=System.currentTimeMillis()+"-"+UUID.randomUUID(); var folder=root.resolve("admin/backups").resolve(backup); Files.createDirectories(folder); if(Files.exists(target))Files.copy(target,folder.resolve(target.getFileName())); atomic(target,content); return backup;}catch(Exception e){if(e instanceof IllegalArgumentException)throw (IllegalArgumentException)e; throw new IllegalStateException("Config commit failed; inspect backup before retry",e);}}
    /**
     * Content goes into a sibling ".tmp" file that is truncated if left over, forced to storage,
     * then moved over the target in one atomic step, so readers see either the old file or the
     * complete new one.
     */
    public static void atomic(Path file,String content){try{Files.createDirectories(file.getParent()); var temp=file.resolveSibling(file.getFileName()+".tmp"); try(FileChannel c=FileChannel.open(temp,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING,StandardOpenOption.WRITE)){var b=ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8)); while(b.hasRemaining())c.write(b); c.force(true);} Files.move(temp,file,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}catch(Exception e){throw new IllegalStateException("Atomic admin write failed",e);}}
}
