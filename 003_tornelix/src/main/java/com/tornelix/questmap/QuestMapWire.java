/*
 * Encodes and decodes two versioned binary packets, a small client request and one page of quest
 * state, using DataOutputStream's big-endian layout. Packets of the wrong size or version, or with
 * bad counts, lengths or ranges, or trailing bytes, are rejected with IOException. The records
 * check their own ranges in compact constructors, so decoding rebuilds them and reuses those
 * checks, turning IllegalArgumentException into IOException. Assembly gathers the pages of one
 * revision for a given epoch. It returns the combined entries only once every index has arrived
 * with matching header fields and no repeated entry number.
 */
package com.tornelix.questmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Fail-closed binary wire. Packets contain only explicitly listed, bounded fields. */
public final class QuestMapWire {
  public static final String INPUT = "tornelix:quest_input", STATE = "tornelix:quest_state";
  private static final int VERSION = 1;
  /**
   * An encoded request is 1+1+16+16+8+4 = 46 bytes, which fits under MAX_REQUEST.
   */
  public static final int MAX_PACKET = 30_000, MAX_REQUEST = 64;
  /**
   * Page index, page count and entry count go on the wire as single unsigned bytes, so these
   * bounds keep them within 0..255.
   */
  public  static final int PAGE_SIZE = 8, MAX_PAGES = 16;
  private static final int MAX_OBJECTIVE = 1200;
  /**
   * Treated as an invalid value: a page's token and a request's epoch must differ from it.
   */
  public static final UUID ZERO = new UUID(0L, 0L);

  public record Request(int kind, UUID epoch, UUID token, long sequence, int selection) {}
  public record Mark(int kind, double x, double y, double z, double radius, double minY, double maxY, String label) {
    public Mark {
      // Kind must be 0 or 1 and every number finite. X and z must be within 30,000,000 and radius
      // within 0..2048, and the vertical range must not be inverted.
      if (kind < 0 || kind > 1 || !finite(x, y, z, radius, minY, maxY) || Math.abs(x) > 30_000_000D
          || Math.abs(z) > 30_000_000D || radius < 0D || radius > 2048.0 || minY > maxY) {
        throw new IllegalArgumentException("geometry");
      }
    }
  }
  public record Entry(int number, int status, String title, String objective, String region, int current, int total, List<Mark> marks) {
    public Entry {
      // The copy is taken before the size check, so later edits to the caller's list cannot push
      // it past four marks.
      marks = List.copyOf(marks);
      if (number < 1 || number > 4096 || status < 0 || status > 2 || current < 0
          || total < 1 || current > total || marks.size() > 4) {
        throw new IllegalArgumentException("entry");
      }
    }
  }
  public record Page(UUID epoch, UUID token, UUID world, long revision, int index, int pages,
      int selected, boolean city, boolean open, List<Entry> entries) {
    public Page {
      entries = List.copyOf(entries);
      // The epoch is not checked here, but the token must be non-zero. Index must fall in
      // 0..pages-1, which Assembly relies on when it counts parts.
      if (revision < 0L || pages < 1 || pages > MAX_PAGES || index < 0 || index >= pages
          || entries.size() > PAGE_SIZE || selected < 0 || selected > 4096
          || token.equals(ZERO)) {
        throw new IllegalArgumentException("page");
      }
    }
  }

  /**
   * Rejects NaN as well as both infinities.
   */
  private static boolean finite(double... values) {
    for (double value : values) if (!Double.isFinite(value)) return false;
    return true;
  }

  private static void writeUuid(DataOutputStream out, UUID value) throws IOException {
    out.writeLong(value.getMostSignificantBits());
    out.writeLong(value.getLeastSignificantBits());
  }

  private static UUID readUuid(DataInputStream in) throws IOException {
    return new UUID(in.readLong(), in.readLong());
  }

  /**
   * The limit counts UTF-8 bytes, not characters; a 240-byte title holds at most 80 three-byte
   * characters. Every limit used is under 65,536, so the unsigned short prefix cannot overflow.
   */
  private static void writeString(DataOutputStream out, String value, int limit) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > limit) throw new IOException("text limit");
    out.writeShort(bytes.length);
    out.write(bytes);
  }

  private static String readString(DataInputStream in, int limit) throws IOException {
    int length = in.readUnsignedShort();
    // Comparing with available() rejects a length that runs past the packet, instead of letting
    // readNBytes return fewer bytes. The REPORT decoder throws on malformed UTF-8 rather than
    // substituting characters.
    if (length > limit || length > in.available()) throw new IOException("text limit");
    return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(in.readNBytes(length))).toString();
  }

  private static DataInputStream openInput(byte[] data, int maximum) throws IOException {
    // Two bytes is the smallest input that holds the version byte plus any field.
    if (data.length < 2 || data.length > maximum) throw new IOException("packet size");
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    if (in.readUnsignedByte() != VERSION) throw new IOException("protocol version");
    return in;
  }

  /**
   * No range checks here; the receiver's request() applies them.
   */
  public static byte[] encode(Request value) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(VERSION);
    out.writeByte(value.kind);
    writeUuid(out, value.epoch);
    writeUuid(out, value.token);
    out.writeLong(value.sequence);
    out.writeInt(value.selection);
    return bytes.toByteArray();
  }

  public static Request request(byte[] data) throws IOException {
    try {
      DataInputStream in = openInput(data, MAX_REQUEST);
      Request value = new Request(in.readUnsignedByte(), readUuid(in), readUuid(in), in.readLong(), in.readInt());
      // Rejects trailing bytes; any buffer shorter than 46 bytes fails earlier with EOFException.
      // The token may be zero in a request, but the epoch may not.
      if (in.available() != 0 || value.kind < 0 || value.kind > 1 || value.sequence < 0L
          || value.selection < 0 || value.selection > 4096 || value.epoch.equals(ZERO)) {
        throw new IOException("request");
      }
      return value;
    } catch (IllegalArgumentException e) { throw new IOException(e); }
  }

  /**
   * Writes the same field order that page() reads back, using byte-sized counts that the record
   * checks keep in range.
   */
  public static byte[] encode(Page value) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(VERSION);
    writeUuid(out, value.epoch);
    writeUuid(out, value.token);
    writeUuid(out, value.world);
    out.writeLong(value.revision);
    out.writeByte(value.index);
    out.writeByte(value.pages);
    out.writeInt(value.selected);
    out.writeBoolean(value.city);
    out.writeBoolean(value.open);
    out.writeByte(value.entries.size());
    for (Entry entry : value.entries) {
      out.writeInt(entry.number);
      out.writeByte(entry.status);
      writeString(out, entry.title, 240);
      writeString(out, entry.objective, MAX_OBJECTIVE);
      writeString(out, entry.region, 200);
      out.writeInt(entry.current);
      out.writeInt(entry.total);
      out.writeByte(entry.marks.size());
      for (Mark mark : entry.marks) {
        out.writeByte(mark.kind);
        out.writeDouble(mark.x);
        out.writeDouble(mark.y);
        out.writeDouble(mark.z);
        out.writeDouble(mark.radius);
        out.writeDouble(mark.minY);
        out.writeDouble(mark.maxY);
        writeString(out, mark.label, 400);
      }
    }
    // The size is checked after encoding, since the total depends on the UTF-8 lengths of all
    // strings.
    if (bytes.size() > MAX_PACKET) throw new IOException("packet limit");
    return bytes.toByteArray();
  }

  public static Page page(byte[] data) throws IOException {
    try {
      DataInputStream in = openInput(data, MAX_PACKET);
      UUID epoch = readUuid(in), token = readUuid(in), world = readUuid(in);
      long revision = in.readLong();
      int index = in.readUnsignedByte(), pages = in.readUnsignedByte(), selected = in.readInt();
      boolean city = in.readBoolean(), open = in.readBoolean();
      int count = in.readUnsignedByte();
      // The counts are bounded before their loops, so a forged count cannot drive large reads or
      // allocations.
      if (count > PAGE_SIZE) throw new IOException("entry count");
      List<Entry> entries = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        int number = in.readInt(), status = in.readUnsignedByte();
        String title = readString(in, 240);
        String objective = readString(in, MAX_OBJECTIVE);
        String region = readString(in, 200);
        int current = in.readInt(), total = in.readInt(), markCount = in.readUnsignedByte();
        if (markCount > 4) throw new IOException("mark count");
        List<Mark> marks = new ArrayList<>();
        for (int j = 0; j < markCount; j++) {
          marks.add(new Mark(in.readUnsignedByte(), in.readDouble(), in.readDouble(), in.readDouble(),
              in.readDouble(), in.readDouble(), in.readDouble(), readString(in, 400)));
        }
        entries.add(new Entry(number, status, title, objective, region, current, total, marks));
      }
      // Any byte left after the last entry makes the whole page invalid.
      if (in.available() != 0) throw new IOException("trailing data");
      return new Page(epoch, token, world, revision, index, pages, selected, city, open, entries);
    } catch (IllegalArgumentException e) { throw new IOException(e); }
  }

  /** Atomic page joiner: yields the entries only once every page of one revision has arrived. */
  public static final class Assembly {
    private final UUID epoch;
    /**
     * The first accepted page of the newest revision seen; the other pages of that revision must
     * match its shared fields.
     */
    private Page header;
    private final Map<Integer, Page> parts = new HashMap<>();
    /**
     * The last fully assembled revision; starting at -1 lets revision 0 through.
     */
    private long completed = -1L;
    public Assembly(UUID epoch) { this.epoch = epoch; }
    /**
     * Returns null until a page completes its revision.
     */
    public List<Entry> accept(Page page) {
      // Pages from another epoch, or from a revision already completed or older, are ignored.
      if (!page.epoch.equals(epoch) || page.revision <= completed) return null;
      // A newer revision replaces the header and drops partial pages of the older one.
      if (header == null || page.revision > header.revision) { header = page; parts.clear(); }
      // Mismatching pages are dropped without disturbing the pages already gathered.
      if (page.revision != header.revision || !page.token.equals(header.token)
          || !page.world.equals(header.world) || page.pages != header.pages
          || page.selected != header.selected || page.city != header.city
          || page.open != header.open) return null;
      Page old = parts.putIfAbsent(page.index, page);
      // An identical resend of an index is harmless. A different page under the same index
      // discards every part gathered so far, while the header stays.
      if (old != null && !old.equals(page)) { parts.clear(); return null; }
      // Since index < pages, each key lies in range; with pages = 3, a size of 3 means indices 0,
      // 1 and 2 are all present.
      if (parts.size() != header.pages) return null;
      List<Entry> result = new ArrayList<>();
      Set<Integer> numbers = new HashSet<>();
      for (int i = 0; i < header.pages; i++) for (Entry entry : parts.get(i).entries) {
        // An entry number repeated across pages discards the whole set.
        if (!numbers.add(entry.number)) { parts.clear(); return null; }
        result.add(entry);
      }
      // Recording the revision makes later copies of its pages fall to the staleness check.
      completed = header.revision; parts.clear(); return List.copyOf(result);
    }
  }
}
