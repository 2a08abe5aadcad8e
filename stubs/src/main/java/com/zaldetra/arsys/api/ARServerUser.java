/*
 * Stand-in for the AR server and its client connection. Sign-in is a plain stand-in that accepts
 * any user. Version numbers, administrator rights and the server char set come from system
 * properties (arserver.version.major, arserver.version.minor, arserver.version.patch,
 * arserver.admin, arserver.subadmin, arserver.charset) with plain defaults. Entries are kept in
 * memory by form; a form's required fields may be named in the property
 * arserver.required.<form> (ids separated by commas). Definitions are kept as blocks, one file each,
 * in the folder named by arserver.store (default arserver-store). A licence is always refused.
 */
package com.zaldetra.arsys.api;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ARServerUser {

	private static final Map<String, Map<String, Entry>> forms = new HashMap<String, Map<String, Entry>>();
	private static int lastEntryId = 0;

	private final String user;
	private String tenantId = "0";
	private List<StatusInfo> lastStatus = new ArrayList<StatusInfo>();
	private List<Object[]> bulkMerges = null;

	public ARServerUser(String user, String password, String server, int port) {
		this.user = user;
	}

	public void login() throws ARException {
		lastStatus = new ArrayList<StatusInfo>();
	}

	public String getUser() {
		return user;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public int getServerVersionMajor() {
		return Integer.getInteger("arserver.version.major", 9);
	}

	public int getServerVersionMinor() {
		return Integer.getInteger("arserver.version.minor", 1);
	}

	public String getServerVersionPatch() {
		return System.getProperty("arserver.version.patch", "0");
	}

	public String getServerCharSet() {
		return System.getProperty("arserver.charset", "UTF-8");
	}

	public boolean isAdministrator() throws ARException {
		return Boolean.parseBoolean(System.getProperty("arserver.admin", "true"));
	}

	public boolean isSubAdministrator() throws ARException {
		return Boolean.parseBoolean(System.getProperty("arserver.subadmin", "false"));
	}

	/** The licence server of the stand-in refuses every licence. */
	public void checkLicense(String licenseName) throws ARException {
		throw fail(2, 9010, "No license: " + licenseName);
	}

	public List<StatusInfo> getLastStatus() {
		return lastStatus;
	}

	private ARException fail(int type, long number, String text) {
		lastStatus = new ArrayList<StatusInfo>(List.of(new StatusInfo(type, number, text, null)));
		return new ARException(lastStatus);
	}

	private static synchronized Map<String, Entry> form(String name) {
		return forms.computeIfAbsent(name, key -> new LinkedHashMap<String, Entry>());
	}

	/**
	 * Writes an entry. Merge type (low bits) 1 refuses an existing id with status 338, 2 gives a new
	 * id, 3 replaces the entry and 4 merges the fields. Bit 0x400 skips the required-field check.
	 * Inside a bulk transaction the merge is only collected.
	 */
	public String mergeEntry(String formName, Entry entry, int option) throws ARException {
		return mergeEntry(formName, entry, option, null, 0);
	}

	/** With a qualifier, the entries that match it are merged into; with none matching, it is created. */
	public String mergeEntry(String formName, Entry entry, int option, QualifierInfo qualifier, int multiMatch)
			throws ARException {
		if (bulkMerges != null) {
			bulkMerges.add(new Object[] { formName, copy(entry), option, qualifier });
			lastStatus = new ArrayList<StatusInfo>();
			return null;
		}
		return merge(formName, entry, option, qualifier);
	}

	private static Entry copy(Entry entry) {
		Entry copy = new Entry();
		copy.putAll(entry);
		copy.setEntryId(entry.getEntryId());
		return copy;
	}

	private synchronized String merge(String formName, Entry entry, int option, QualifierInfo qualifier)
			throws ARException {
		Map<String, Entry> entries = form(formName);
		if ((option & 0x400) == 0) {
			for (String field : System.getProperty("arserver.required." + formName, "").split(",")) {
				if (!field.isBlank() && (entry.get(Integer.valueOf(field.trim())) == null
						|| entry.get(Integer.valueOf(field.trim())).getValue() == null)) {
					lastStatus = new ArrayList<StatusInfo>(List.of(new StatusInfo(2, 326, "Required field cannot be blank", field.trim())));
					throw new ARException(lastStatus);
				}
			}
		}
		String id = entry.getEntryId();
		if (id == null && entry.get(1) != null && entry.get(1).getValue() != null) {
			id = entry.get(1).toString();
		}
		if (qualifier != null) {
			for (Entry existing : entries.values()) {
				if (qualifier.matches(existing)) {
					id = existing.getEntryId();
					option = 4;
					break;
				}
			}
		}
		Entry stored = entries.get(id);
		int type = option & 0xF;
		if (stored != null && type == 1) {
			throw fail(2, 338, "Entry ID already exists: " + id);
		}
		if (id == null || (stored != null && type == 2)) {
			id = String.format("%015d", ++lastEntryId);
			stored = null;
		}
		Entry target = stored != null && type == 4 ? stored : new Entry();
		target.putAll(entry);
		target.setEntryId(id);
		target.put(1, new Value(id));
		entries.put(id, target);
		lastStatus = new ArrayList<StatusInfo>();
		return id;
	}

	public List<EntryListInfo> getListEntry(String formName, QualifierInfo qualifier, int firstRetrieve,
			int maxRetrieve, List<?> sortList, List<EntryListFieldInfo> fields, boolean useLocale, int[] nMatches)
			throws ARException {
		List<EntryListInfo> result = new ArrayList<EntryListInfo>();
		synchronized (ARServerUser.class) {
			for (Entry entry : form(formName).values()) {
				if ((qualifier == null || qualifier.matches(entry)) && (maxRetrieve <= 0 || result.size() < maxRetrieve)) {
					result.add(new EntryListInfo(entry.getEntryId()));
				}
			}
		}
		lastStatus = new ArrayList<StatusInfo>();
		return result;
	}

	public Entry getEntry(String formName, String entryId, int[] fieldIds) throws ARException {
		Entry entry = form(formName).get(entryId);
		if (entry == null) {
			throw fail(2, 302, "Entry does not exist in database: " + entryId);
		}
		lastStatus = new ArrayList<StatusInfo>();
		return copy(entry);
	}

	public void setEntry(String formName, String entryId, Entry entry, Timestamp getTime, int option) throws ARException {
		Entry stored = form(formName).get(entryId);
		if (stored == null) {
			throw fail(2, 302, "Entry does not exist in database: " + entryId);
		}
		stored.putAll(entry);
		lastStatus = new ArrayList<StatusInfo>();
	}

	public void beginBulkEntryTransaction() throws ARException {
		bulkMerges = new ArrayList<Object[]>();
	}

	/**
	 * Action 1 sends the collected merges: all are written, or on the first failure none is and
	 * ARBulkException carries the returns up to the failing one. Action 2 drops them.
	 */
	public List<BulkEntryReturn> endBulkEntryTransaction(int action) throws ARException {
		List<Object[]> merges = bulkMerges;
		bulkMerges = null;
		List<BulkEntryReturn> returns = new ArrayList<BulkEntryReturn>();
		if (action != 1 || merges == null) {
			return returns;
		}
		synchronized (ARServerUser.class) {
			Map<String, Map<String, Entry>> saved = new HashMap<String, Map<String, Entry>>();
			forms.forEach((name, entries) -> saved.put(name, new LinkedHashMap<String, Entry>(entries)));
			int savedId = lastEntryId;
			for (Object[] merge : merges) {
				try {
					returns.add(new BulkEntryReturn(merge((String) merge[0], (Entry) merge[1], (Integer) merge[2],
							(QualifierInfo) merge[3]), new ArrayList<StatusInfo>()));
				} catch (ARException e) {
					returns.add(new BulkEntryReturn(null, e.getLastStatus()));
					forms.clear();
					forms.putAll(saved);
					lastEntryId = savedId;
					throw new ARBulkException(e.getLastStatus(), returns);
				}
			}
		}
		return returns;
	}

	private static Path store() throws IOException {
		return Files.createDirectories(Path.of(System.getProperty("arserver.store", "arserver-store")));
	}

	private static Path blockFile(Path store, String type, String name) {
		return store.resolve(URLEncoder.encode(type + "." + name, StandardCharsets.UTF_8) + ".def");
	}

	/**
	 * Reads the blocks of a definition file ("begin TYPE" up to "end", with a "name : " line) into
	 * the store, or only the listed ones. An existing block is replaced only with option bit 0x1;
	 * otherwise it gives an error status, and any error raises ARException after the others are
	 * stored.
	 */
	public void importDefFromFile(String fileName, int option, List<StructItemInfo> items, String label)
			throws ARException {
		List<StatusInfo> status = new ArrayList<StatusInfo>();
		boolean failed = false;
		try {
			Path store = store();
			String type = null;
			String name = null;
			StringBuilder block = new StringBuilder();
			for (String line : Files.readAllLines(Path.of(fileName), StandardCharsets.ISO_8859_1)) {
				if (type == null && line.startsWith("begin ")) {
					type = line.substring(6).trim();
					block.setLength(0);
				}
				if (type == null) {
					continue;
				}
				block.append(line).append('\n');
				if (name == null && line.trim().startsWith("name") && line.contains(":")) {
					name = line.substring(line.indexOf(':') + 1).trim();
				}
				if (line.trim().equals("end")) {
					if (name != null && isListed(items, type, name)) {
						Path file = blockFile(store, type, name);
						if (Files.exists(file) && (option & 0x1) == 0) {
							failed = true;
							status.add(new StatusInfo(2, 8956, "Object already exists", type + " " + name));
						} else {
							Files.writeString(file, block, StandardCharsets.ISO_8859_1);
							status.add(new StatusInfo(0, 0, "Imported", type + " " + name));
						}
					}
					type = null;
					name = null;
				}
			}
		} catch (IOException e) {
			throw fail(2, 90, "Cannot read definition file: " + e.getMessage());
		}
		lastStatus = status;
		if (failed) {
			throw new ARException(status);
		}
	}

	private static boolean isListed(List<StructItemInfo> items, String type, String name) {
		if (items == null) {
			return true;
		}
		for (StructItemInfo item : items) {
			if (item.getType().equals(type) && item.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the stored blocks of the given definitions; a missing one raises status 303. */
	public String exportDef(List<StructItemInfo> items) throws ARException {
		StringBuilder result = new StringBuilder();
		try {
			Path store = store();
			for (StructItemInfo item : items) {
				Path file = blockFile(store, item.getType(), item.getName());
				if (!Files.exists(file)) {
					throw fail(2, 303, "Object does not exist on server: " + item.getType() + " " + item.getName());
				}
				result.append(Files.readString(file, StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			throw fail(2, 90, "Cannot read definition store: " + e.getMessage());
		}
		lastStatus = new ArrayList<StatusInfo>();
		return result.toString();
	}
}
