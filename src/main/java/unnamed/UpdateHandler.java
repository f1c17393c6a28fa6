/*
 * Builds, encrypts and queues "getLite" requests whose policy bit mask picks the sections to fill,
 * then applies the matching parts of each reply in onResponse. The policy last sent is kept in
 * mode, and every bit of a reply is read against it, so a new sendRequest changes how the next
 * reply is read. Replies chain further requests: a session reply with an IP list asks for the
 * local cache (16), a good cache reply asks for lite (37), then items (192), then an update check
 * (10), then news while a stored flag is set. Shared state sits in static AppConfig fields and
 * PrefStore entries.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class UpdateHandler implements PageActions {
	private final PrefStore store = PrefStore.getInstance();
	/**
	 * Policy passed to the latest sendRequest; onResponse, showUpdateError and onError test it,
	 * and only the exact value 2 counts as a manual update check.
	 */
	private int mode;
	private final DisplayHost display;
	private final Dispatcher2 connection;
	private final BrowserController2 navigator;
	
	/**
	 * Cleared on each successful update reply and set only when its flags are 2.
	 */
	public boolean forced;
	/**
	 * Holds rsp.updateUrl for update flags 1 or 2; set to null for flags 0, by showUpdateError
	 * during a manual check and by clearDownloadUrl.
	 */
	public String downloadUrl;
	public static UpdateHandler instance;
	/**
	 * Set at the start of onResponse; handleResponse reads its language, so handleResponse must
	 * only run after onResponse has stored the request.
	 */
	private HttpRequest lastRequest;

	public UpdateHandler(DisplayHost display, Dispatcher2 connection, BrowserController2 navigator) {
		this.display = display;
		this.connection = connection;
		this.navigator = navigator;
		// Registration happens in the constructor, before any request can be queued through this
		// handler.
		connection.addKeyedCallback((byte)2, this);
	}

	/**
	 * Builds a name vector parallel to AppConfig.ipList, one formatted entry per index. A null
	 * ipList throws here, and the catch in sendRequest then drops the whole request.
	 */
	private static void fillLocalCache(RequestBody request) {
		Vector names = new Vector();

		for(int index = 0; index < AppConfig.ipList.size(); ++index) {
			byte[] entry = (byte[])AppConfig.ipList.elementAt(index);
			names.addElement(AppConfig.formatIp(entry));
		}

		request.ipList = AppConfig.ipList;
		request.ipNames = names;
	}

	/**
	 * Does nothing unless result is 0 and rsp is present. Each section is applied independently,
	 * and all store writes are committed once at the end.
	 */
	private void handleResponse(int result, LiteResponse rsp, boolean background) {
		if (result == 0 && rsp != null) {
			if (rsp.headerCount != 0) {
				byte[] saved = null;
				byte[] stored = null;
				PacketBuffer buffer = new PacketBuffer();
				if (rsp.headerMap != null && rsp.headerMap.size() != 0) {
					try {
						// The header map is written with its count as field 1; for language 1 or
						// 11 the new bytes replace the cached ones, and the previous bytes are
						// kept in stored for comparison. For any other language nothing is cached
						// and stored stays null.
						buffer.writeMap(rsp.headerMap, 0);
						buffer.writeInt(rsp.headerCount, 1);
						saved = buffer.toByteArray();
						if (LocaleManager.language == 1) {
							stored = PrefStore.getCacheStore().getBytes(65566);
							PrefStore.getCacheStore().putBytes(65566, saved);
						} else if (LocaleManager.language == 11) {
							stored = PrefStore.getCacheStore().getBytes(65567);
							PrefStore.getCacheStore().putBytes(65567, saved);
						}
					} catch (Exception e) {
					}

					// Stays 0 when nothing was cached or the old bytes cannot be read.
					int storedCount = 0;
					if (stored != null) {
						PacketBuffer reader = new PacketBuffer(stored, 0);

						try {
							storedCount = (int)reader.readLong(1, false);
						} catch (IOException e) {
						}
					}

					// Settings are applied when the count is not -1 and differs from the cached
					// one. Example: cached 5, reply 5 skips; reply 6 applies; nothing cached
					// applies.
					if (rsp.headerCount != -1 && (storedCount == 0 || storedCount != rsp.headerCount)) {
						BrowserController2.applySettings(rsp.headerMap);
					}
				}
			}

			// Unlike the header map, the parameter map is applied on every reply that carries one;
			// language 11 uses key 65571 and every other language 65570. paramMap must not be
			// null.
			if (rsp.paramMap.size() > 0) {
				try {
					PacketBuffer buffer = new PacketBuffer();
					buffer.writeMap(rsp.paramMap, 0);
					buffer.writeInt(rsp.paramCount, 1);
					byte[] saved = buffer.toByteArray();
					if (LocaleManager.language == 11) {
						PrefStore.getConfigStore().putBytes(65571, saved);
					} else {
						PrefStore.getConfigStore().putBytes(65570, saved);
					}

					BrowserController2.applySettings(rsp.paramMap);
				} catch (IOException e) {
				}
			}

			// Device data is used only when it is new, non-empty, and the request was sent in the
			// language still active. It is saved only for background replies, which are those sent
			// without policy bit 1.
			if (rsp.deviceId != null && !rsp.deviceId.equals(AppConfig.deviceId) && rsp.extraData != null && rsp.extraData.length > 0 && this.lastRequest.language == LocaleManager.language) {
				if (background) {
					AppConfig.saveDeviceData((byte)0, rsp.extraData, rsp.deviceId);
				}

				this.navigator.applyExtraData(rsp.extraData);
			}

			if (rsp.urlTargets != null && rsp.urlTargets.size() > 0) {
				int count = rsp.urlTargets.size();
				String[] names = new String[count];
				String[] urls = new String[count];

				for(int index = 0; index < count; ++index) {
					names[index] = (String)rsp.urlNames.elementAt(index);
					urls[index] = (String)rsp.urlTargets.elementAt(index);
					// The scheme is added only when missing. Names come from urlNames by the same
					// index, so urlNames must be at least as long as urlTargets.
					if (!urls[index].startsWith("http://")) {
						urls[index] = "http://" + urls[index];
					}
				}

				// Language 11 uses table "12"; every other language uses "11".
				String tableKey;
				switch(LocaleManager.language) {
				case 11:
					tableKey = "12";
					break;
				default:
					tableKey = "11";
				}

				AppConfig.saveUrlTable(tableKey, names, urls);
				AppConfig.reloadUrls();
				AppConfig.setMaxAge(rsp.maxAge);
			}

			// The redirect count and list are applied only when the list was stored successfully.
			if (rsp.redirectList != null && rsp.redirectList.size() > 0 && this.store.putVector(524296, rsp.redirectList)) {
				this.store.putInt(524295, rsp.redirectCount);
				AppConfig.setRedirects(rsp.redirectList);
			}

			// An option count of -1 means no options. The stored error and status codes are sent
			// back by fillRequest.
			if (rsp.optionCount != -1 && rsp.optionMap != null) {
				this.store.putInt(524297, rsp.errorCode);
				this.store.putInt(524319, rsp.statusCode);
				AppConfig.setOptions(rsp.optionCount, rsp.optionMap);
			}

			this.store.commit();
		}
	}

	public final void onResponse(HttpRequest request) {
		this.lastRequest = request;
		byte[] data;
		// The first four bytes are a length that counts the whole packet from offset 0. Example:
		// 100 bytes with length 80 decode the first 80 and ignore the rest; a length of 120 drops
		// the reply.
		if ((data = request.getData()) != null) {
			if (data.length < 4) {
				return;
			}

			try {
				int length = StringUtils.readInt(data, 0);
				if (length < 0 || length > data.length) {
					return;
				}

				byte[] body = new byte[length];
				System.arraycopy(data, 0, body, 0, length);
				ServicePacket packet = new ServicePacket();
				packet.decode(body);
				LiteResponse rsp = null;
				Integer code;
				// The return code is stored under the empty name. stLiteRsp is read only when the
				// code is 0, so any other code leaves rsp null and reaches the early return below.
				if ((code = (Integer)packet.get(new Integer(-1), "")) != null && code.intValue() == 0 && (rsp = (LiteResponse)packet.get(new LiteResponse(), "stLiteRsp")) == null) {
					NewsResponse news;
					if ((news = (NewsResponse)packet.get(new NewsResponse(), "stFBNewsRsp")) != null) {
						try {
							// A news code other than 200 clears the news. Otherwise stamps are
							// compared ignoring case, and a flag is raised and the new stamp
							// stored only when an older stamp already exists.
							if (news.code != 200) {
								AppConfig.resetNews();
								AppConfig.clearNews();
							} else {
								char[] stored;
								if ((stored = PrefStore.getInstance().getChars(524365)) != null && !new String(stored).equalsIgnoreCase(news.newsStamp)) {
									AppConfig.newsChanged = true;
									PrefStore.getInstance().putChars(524365, news.newsStamp.toCharArray());
								}

								if ((stored = PrefStore.getInstance().getChars(524366)) != null && !new String(stored).equalsIgnoreCase(news.friendStamp)) {
									AppConfig.friendsChanged = true;
									PrefStore.getInstance().putChars(524366, news.friendStamp.toCharArray());
								}

								AppConfig.newsCount = news.count;
								PrefStore.getInstance().putChars(524363, news.content.toCharArray());
								if (AppConfig.newsChanged || AppConfig.friendsChanged || AppConfig.newsCount > 0) {
									this.refreshPage();
								}
							}
						} catch (Exception e) {
						}

						return;
					}
				}

				// Marks the request as finished without applying anything, for a failed code or a
				// reply with neither section.
				if (rsp == null) {
					AppConfig.requestState = 0;
					return;
				}

				if ((this.mode & 1) == 1) {
					if (code.intValue() == 0 && rsp != null) {
						AppConfig.setSessionKey(rsp.sessionKey);
						String cookie;
						// rsp.cookie must be present, since its length is read before the
						// conversion.
						if ((cookie = StringUtils.bytesToString(rsp.cookie, 0, rsp.cookie.length)) != null && cookie.length() != 0) {
							AppConfig.setCookie(cookie);
							this.store.putChars(65540, cookie.toCharArray());
						}

						long serverTime = rsp.serverTime;
						// serverTime is in seconds. Example: local clock 10,000 ms and serverTime
						// 7 give an offset of 3,000 ms.
						AppConfig.timeOffset = System.currentTimeMillis() - serverTime * 1000L;
						this.store.putLong(524307, AppConfig.timeOffset);
						AppConfig.setServers("9", rsp.rpcServers);
						AppConfig.setServers("10", rsp.proxyServers);
						this.store.commit();
						if (rsp.token != null && rsp.token.length > 0) {
							AppConfig.tokens[0] = rsp.token;
							this.store.putBytes(524303, rsp.token);
						}

						if (rsp.signature != null && rsp.signature.length > 0) {
							AppConfig.tokens[1] = rsp.signature;
							this.store.putBytes(524304, rsp.signature);
						}

						if (rsp.nonce != null && rsp.nonce.length > 0) {
							AppConfig.tokens[2] = rsp.nonce;
							this.store.putBytes(524305, rsp.nonce);
						}

						// The help bookmark is added while the stored flag is 0, and the flag is
						// then set to 1 so it is added only once.
						if (0 == this.store.getInt(524308)) {
							this.navigator.addBookmark(0, LocaleManager.translate("qtj_mi_help") + LocaleManager.translate("qtj_page"), AppConfig.getHelpUrl());
							this.store.putInt(524308, 1);
						}
					}

					// A session reply with an IP list sends a cache request (policy 16) at once
					// and returns. No other bit of this reply is processed and no request is
					// chained, and mode becomes 16.
					if (rsp.ipList != null && rsp.ipList.size() > 0) {
						AppConfig.ipList = rsp.ipList;
						AppConfig.liteLoaded = false;
						this.sendRequest(16);
						return;
					}
				}

				if ((this.mode & 4) == 4) {
					this.handleResponse(code.intValue(), rsp, request.background);
					AppConfig.promptLoaded = true;
					AppConfig.liteLoaded = true;
					AppConfig.retryCount = 0;
					AppConfig.stage = 1;
					// Marks the lite step done once an update check has recorded 524360 as 1.
					if (1 != PrefStore.getInstance().getInt(524361) && 1 == PrefStore.getInstance().getInt(524360)) {
						PrefStore.getInstance().putInt(524361, 1);
					}
				}

				if ((this.mode & 128) == 128) {
					this.applyConfig(rsp);
				}

				if ((this.mode & 64) == 64) {
					saveItemList(rsp);
					this.navigator.refreshItems();
					AppConfig.itemsLoaded = true;
					AppConfig.retryCount = 0;
					AppConfig.stage = 1;
				}

				// Runs only on success. It drops the IP list, then asks for policy 37 (1|4|32)
				// through requestLite.
				if ((this.mode & 16) == 16 && code.intValue() == 0) {
					if (AppConfig.ipList != null) {
						AppConfig.ipList.removeAllElements();
						AppConfig.ipList = null;
					}

					AppConfig.clearLocalCache();
					AppConfig.promptLoaded = true;
					this.requestLite();
				}

				if ((this.mode & 2) == 2) {
					AppConfig.updateChecked = true;
					AppConfig.requestState = 2;
					AppConfig.retryCount = 0;
					AppConfig.stage = 1;
					PrefStore.getInstance().putInt(524360, 1);
					if (code.intValue() != 0 || rsp == null) {
						this.showUpdateError();
					} else {
						// A check is manual only when the policy was exactly 2, as sent by
						// checkUpdate. Combined policies such as 10 from requestUpdateCheck count as
						// background checks.
						boolean manual = this.mode == 2;
						this.forced = false;
						// Flags 3 become an offer (1) for a manual check and "up to date" (0) for
						// a background one.
						if (3 == rsp.flags) {
							if (manual) {
								rsp.flags = 1;
							} else {
								rsp.flags = 0;
							}
						}

						// 0 means up to date, with a message only when manual; 1 is an optional
						// update and 2 a forced one. Any other value shows an error only for a
						// manual check.
						if (rsp.flags == 0) {
							this.downloadUrl = null;
							if (manual) {
								this.navigator.showMessage(LocaleManager.translate("qtj_chkupdt_latest"), 1, BrowserController2.idWarnLimit);
							}
						} else if (rsp.flags == 1) {
							this.downloadUrl = rsp.updateUrl;
							this.navigator.showMessage(rsp.updateMessage, 1, BrowserController2.idWarnCookie);
						} else if (rsp.flags == 2) {
							this.forced = true;
							this.downloadUrl = rsp.updateUrl;
							this.navigator.showMessage(rsp.updateMessage, 1, BrowserController2.idFlagClipboard);
						} else if (manual) {
							this.showUpdateError();
						}

						this.display.repaint();
					}
				}

				int size;
				if ((this.mode & 8) == 8 && (size = rsp.homeContent != null ? rsp.homeContent.length : 0) > 0) {
					// Whether the page data is kept depends on free storage, memory and screen size.
					int area = this.display.getWidth() * this.display.getHeight();
					int available = this.store.getAvailableSize();
					long totalMemory = Runtime.getRuntime().totalMemory();
					boolean keep;
					// Free storage must exceed the page size by more than 30720 bytes, with at
					// least 819200 bytes of heap or a large heap. Example: 100000 free and 25000
					// bytes fail the small-screen branch but pass the second one, so the page is
					// kept.
					if (available - 30720 > size && (totalMemory >= 819200L || StringUtils.hasLargeHeap())) {
						if (area <= 76800 && size <= 20480) {
							keep = true;
						} else if (size <= 30720) {
							keep = true;
						} else {
							keep = false;
						}
					} else {
						keep = false;
					}

					AppConfig.applyPage(rsp, keep);
					// tab 0 opened before the page data arrived (first start): open it again with it
					this.navigator.refreshItems();
				}

				// Chains the next step: items after lite, the update check after items, then news
				// when all are loaded and stored flag 524362 is set.
				if (AppConfig.liteLoaded && !AppConfig.itemsLoaded && !AppConfig.updateChecked) {
					this.requestItems();
				} else if (AppConfig.liteLoaded && AppConfig.itemsLoaded && !AppConfig.updateChecked) {
					this.requestUpdateCheck();
				} else if (AppConfig.liteLoaded && AppConfig.itemsLoaded && AppConfig.updateChecked && PrefStore.getInstance().getBoolean(524362)) {
					this.requestNews();
				}

				this.display.onDataUpdated();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Does nothing when no page is open at index 0; errors are ignored.
	 */
	public final void refreshPage() {
		try {
			Page tab;
			if ((tab = this.navigator.pageStack.getPage(0)) != null) {
				tab.controller.refreshPage();
				BrowserController.refreshCurrent();
				tab.controller.reload();
			}

		} catch (Exception e) {
		}
	}

	private void fillRequest(RequestBody request) {
		try {
			request.protocolVersion = 3;
			// Example: width 240 and font width 12 give 2 * (239 / 12) = 38 columns. A font width
			// of 0 throws, and the catch leaves the remaining fields unset.
			request.columnCount = (byte)(2 * ((AppConfig.displayWidth - 1) / AppConfig.getFontWidth(0)));
			AppConfig.loadDeviceId();
			if (AppConfig.deviceId != null && AppConfig.deviceId.length() > 0) {
				request.deviceId = AppConfig.deviceId;
			} else {
				request.deviceId = "";
			}

			request.displayWidth = AppConfig.displayWidth;
			request.displayFlag = AppConfig.displayFlag;
			request.fontWidth = AppConfig.getFontWidth(0);
			request.clientFlag = AppConfig.clientFlag;
			request.option = AppConfig.getOption((byte)0);
			request.maxCount = 5;
			request.startIndex = 1;
			request.themeId = AppConfig.getThemeId();
			// A stored value of -1 means absent and is sent as 0. The same applies to the redirect
			// count and error code below, but not to statusCode.
			if (-1 == request.themeId) {
				request.themeId = 0;
			}

			request.redirectCount = this.store.getInt(524295);
			if (-1 == request.redirectCount) {
				request.redirectCount = 0;
			}

			request.errorCode = this.store.getInt(524297);
			if (request.errorCode == -1) {
				request.errorCode = 0;
			}

			// Twenty-one flag bytes: indexes 0, 6 to 11 and 20 are 1, the rest 0.
			request.features = new byte[21];
			request.features[0] = 1;

			for(int index = 6; index <= 11; ++index) {
				request.features[index] = 1;
			}

			request.features[20] = 1;
			request.statusCode = this.store.getInt(524319);

			int count;
			byte[] saved;
			if (LocaleManager.language == 11) {
				saved = PrefStore.getCacheStore().getBytes(65567);
			} else {
				saved = PrefStore.getCacheStore().getBytes(65566);
			}

			// The cached header count is sent only when present and non-zero. handleResponse
			// compares the next reply's count with that same cached value.
			if (saved != null && 0 != (count = (int) new PacketBuffer(saved, 0).readLong(1, false))) {
				request.headerCount = count;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * policy is a bit mask:
	 * 1 session, 2 update check, 4 lite config, 8 page data,
	 * 16 local cache, 32 night mode and counters, 64 item list, 128 extra files
	 */
	public final void sendRequest(int policy) {
		try {
			// Stored before anything else, so the reply is read against this policy even if
			// building the request fails later.
			this.mode = policy;
			RequestBody request = new RequestBody();
			request.policy = policy;
			request.account = AppConfig.getAccount();
			request.channel = AppConfig.channel;
			request.platform = AppConfig.getPlatform();
			request.screenType = AppConfig.getScreenType();
			request.version = AppConfig.version;
			request.build = AppConfig.build;
			request.networkType = AppConfig.getNetworkType();
			request.language = LocaleManager.language;
			if ((policy & 1) == 1) {
				try {
					Random random = new Random();
					// Interleaves identity bytes with random bytes before encryption. Example: {a,
					// b} becomes {a, r1, b, r2}, so the buffer is twice as long.
					byte[] salted = new byte[AppConfig.identityBytes.length << 1];

					for(int index = 0; index < AppConfig.identityBytes.length; ++index) {
						salted[index << 1] = AppConfig.identityBytes[index];
						salted[1 + (index << 1)] = (byte) Math.abs(random.nextInt());
					}

					request.identity = (new PayloadCipher()).encrypt(salted, AppConfig.identityKey);
					request.identityType = 0;
					request.ipList = AppConfig.defaultIps;
				} catch (Exception e) {
				}
			}

			if ((policy & 4) == 4) {
				this.fillRequest(request);
			}

			if ((policy & 8) == 8) {
				try {
					request.displayWidth = AppConfig.displayWidth;
					request.displayFlag = AppConfig.displayFlag;
					LiteResponse last;
					if ((last = AppConfig.getLastResponse()) != null) {
						request.contentType = last.contentType;
						request.contentEncoding = last.contentEncoding;
					}
				} catch (Exception e) {
				}
			}

			if ((policy & 32) == 32) {
				StringBuffer query = new StringBuffer();
				// Example result: "nightmode=1&multi_lang=0" followed by the counters. multi_lang
				// is omitted for languages other than 1 and 11.
				query.append("nightmode=").append(PrefStore.getInstance().getInt(65538));
				if (LocaleManager.language == 1) {
					query.append("&multi_lang=").append(0);
				} else if (LocaleManager.language == 11) {
					query.append("&multi_lang=").append(1);
				}

				String counters;
				if (!(counters = BrowserController2.readCounters()).trim().equals("")) {
					query.append("&").append(counters);
				}

				request.query = query.toString();
				// History is always loaded, but it is sent and cleared only when upload is
				// enabled. Counters are saved either way.
				String history = BrowserController2.loadHistory();
				if (AppConfig.uploadEnabled) {
					request.history = history;
					BrowserController2.historyStack.clear();
					BrowserController2.saveHistory();
				}

				BrowserController2.saveCounters();
			}

			if ((policy & 16) == 16) {
				fillLocalCache(request);
			}

			if ((policy & 64) == 64) {
				request.itemSequence = AppConfig.itemSequence;
			}

			if ((policy & 128) == 128) {
				request.fileNames.addElement("kjava_icons.zip");
				request.fileNames.addElement("browser.cfg");
				// Versions are added in the same order as the names, so the two vectors pair by
				// index.
				request.fileVersions.addElement(AppConfig.getFileVersion("kjava_icons.zip"));
				request.fileVersions.addElement(AppConfig.getFileVersion("browser.cfg"));
				if (request.fileNames.size() > 0) {
					request.fetchMode = 0;
				} else {
					request.fetchMode = 1;
				}
			}

			PacketBuffer buffer = new PacketBuffer();
			request.writeTo(buffer);
			byte[] plain = buffer.toByteArray();
			// The body is encrypted with requestKey and then wrapped as a getLite call to the lite
			// servant under the name cb. The packet and the HTTP request each take an id from a
			// separate call.
			byte[] payload = (new PayloadCipher()).encrypt(plain, AppConfig.requestKey);
			if ((payload = encodeRequest("getLite", StringUtils.nextRequestId(), "lite", "cb", payload)) != null && payload.length > 0) {
				String requestId = String.valueOf(StringUtils.nextRequestId());
				String url = AppConfig.getServer("9");
				HttpRequest http = new HttpRequest(100, url, payload);
				http.method = "POST";
				http.retries = 5;
				http.setHeader("Content-Type", "text/xml");
				http.keepAlive = true;
				http.encoded = true;
				http.requestId = requestId;
				http.language = LocaleManager.language;
				// Every policy without the session bit is sent as a background request;
				// handleResponse uses this flag to decide whether device data is saved.
				if ((policy & 1) != 1) {
					http.background = true;
				}

				// Without a connection the request is built but never sent.
				if (this.connection != null) {
					this.connection.enqueue(http);
				}
			}

		} catch (Exception e) {
		}
	}

	public final void requestNews() {
		try {
			// Set before sending, so it stays true even when no request is queued. A missing
			// stored token makes new String throw, and the catch prints the error.
			AppConfig.newsRequested = true;
			NewsRequest newsRequest = new NewsRequest();
			newsRequest.type = 0;
			newsRequest.token = new String(PrefStore.getInstance().getChars(524364));
			newsRequest.appId = AppConfig.appId;
			newsRequest.target = "me";
			byte[] payload;
			if ((payload = encodeRequest("GetFBNews", StringUtils.nextRequestId(), "openid", "stReq", newsRequest)) != null && payload.length > 0) {
				String requestId = String.valueOf(StringUtils.nextRequestId());
				String url = AppConfig.getServer("9");
				HttpRequest http = new HttpRequest(100, url, payload);
				http.method = "POST";
				http.retries = 5;
				http.setHeader("Content-Type", "text/xml");
				http.keepAlive = true;
				http.encoded = true;
				http.requestId = requestId;
				http.language = LocaleManager.language;
				if (this.connection != null) {
					this.connection.enqueue(http);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void checkUpdate() {
		this.sendRequest(2);
	}

	/**
	 * Returns null on any failure, and both callers then send nothing.
	 */
	private static byte[] encodeRequest(String function, int requestId, String servant, String name, Object value) {
		try {
			ServicePacket packet = new ServicePacket();
			packet.setFunction(function);
			packet.setRequestId(requestId);
			packet.setServant(servant);
			packet.put(name, value);
			return packet.encode();
		} catch (Exception e) {
			return null;
		}
	}

	private void showUpdateError() {
		// Errors are shown only for a manual check (mode exactly 2); background checks fail
		// silently.
		if (this.mode == 2) {
			this.navigator.showMessage(LocaleManager.translate("qtj_chkupdt_err"), 3, BrowserController2.idWarnLimit);
			this.display.repaint();
			this.downloadUrl = null;
		}

	}

	public final void clearDownloadUrl() {
		this.downloadUrl = null;
	}

	public final void onError(int code, HttpRequest request, String message) {
		if (this.mode == 2) {
			this.showUpdateError();
		} else {
			// For any policy except a manual check, a transport error only clears the request
			// state.
			AppConfig.requestState = 0;
		}
	}

	public final void onRangeError(int code, HttpRequest request, Vector info) {
	}

	public final void requestLite() {
		AppConfig.requestState = 1;
		// 37 is 1 | 4 | 32: session, lite config, night mode and counters.
		this.sendRequest(37);
	}

	public final void requestItems() {
		AppConfig.requestState = 1;
		// 192 is 64 | 128: item list and extra files.
		this.sendRequest(192);
	}

	public final void requestUpdateCheck() {
		AppConfig.requestState = 1;
		// 10 is 2 | 8: update check and page data.
		this.sendRequest(10);
	}

	/**
	 * Saves the item list when its sequence has changed.
	 */
	private static void saveItemList(LiteResponse rsp) {
		Vector cookies = rsp.cookieList;
		Vector tags = rsp.tagList;
		// tagList must be at least as long as cookieList. Example: cookies {c1, c2} and tags {t1,
		// t2} give items c1, t1, c2, t2, saved as "c1\r\nt1\r\nc2\r\nt2\r\n".
		if (AppConfig.itemSequence != rsp.sequence) {
			try {
				Vector items = new Vector(cookies.size() << 1);

				for (int index = 0; index < cookies.size(); ++index) {
					items.addElement(cookies.elementAt(index));
					items.addElement(tags.elementAt(index));
				}

				AppConfig.itemList = items;
				AppConfig.itemSequence = rsp.sequence;
				AppConfig.itemSource = 2;
				AppConfig.itemTimeout = rsp.timeout;
				StringBuffer text = new StringBuffer();

				for (int index = 0; index < items.size(); ++index) {
					text.append(items.elementAt(index));
					text.append("\r\n");
				}

				byte[] encoded = StringUtils.toUtf8Bytes(text.toString());
				switch (LocaleManager.language) {
					case 1:
					default:
						// Language 11 uses its own keys; every other language shares the language
						// 1 keys. If any write fails, the list is reset.
						if (!PrefStore.getInstance().putBytes(524344, encoded) || !PrefStore.getInstance().putLong(524345, AppConfig.itemSequence) || !PrefStore.getInstance().putInt(524346, AppConfig.itemSource) || !PrefStore.getInstance().putInt(524358, AppConfig.itemTimeout)) {
							AppConfig.resetItemList();
						}
						break;
					case 11:
						if (!PrefStore.getInstance().putBytes(524347, encoded) || !PrefStore.getInstance().putLong(524348, AppConfig.itemSequence) || !PrefStore.getInstance().putInt(524349, AppConfig.itemSource) || !PrefStore.getInstance().putInt(524359, AppConfig.itemTimeout)) {
							AppConfig.resetItemList();
						}
						break;
				}
			} catch (Exception e) {
				AppConfig.resetItemList();
			}

		}
	}

	/**
	 * Reads APPID and uploadurl from the extra file browser.cfg: after a reply brings it, and at
	 * start-up once HostCache has restored the stored extra files.
	 */
	static void applyBrowserConfig() throws IOException {
		String config;
		if ((config = AppConfig.readFile("browser.cfg")) != null) {
			int index;
			if (-1 != (index = config.indexOf("APPID="))) {
				// Takes exactly 15 characters after "APPID="; shorter text throws
				// StringIndexOutOfBoundsException, which is not an IOException. A new id also
				// clears the news.
				AppConfig.appId = config.substring(index + 6, index + 6 + 15);
				AppConfig.resetNews();
				AppConfig.clearNews();
			}

			if (-1 != (index = config.indexOf("uploadurl="))) {
				// Only the single character after "uploadurl=" is read; "1" enables upload, and
				// anything else disables it.
				String flag = config.substring(index + 10, index + 10 + 1);
				if (flag.equals("1")) {
					AppConfig.uploadEnabled = true;
				} else {
					AppConfig.uploadEnabled = false;
				}
			}
		}
	}

	/**
	 * Updates the extra files and reads the settings in browser.cfg.
	 */
	private boolean applyConfig(LiteResponse rsp) {
		try {
			if (rsp.extraList != null && rsp.extraValues != null && rsp.extraVersions != null) {
				// Names and values must be non-empty and of equal length, or nothing is merged and
				// false is returned. The size of extraVersions is not checked.
				if (rsp.extraList.size() <= 0 || rsp.extraList.size() != rsp.extraValues.size()) {
					return false;
				}

				// Entries are merged by name: a known name has its value and version replaced at
				// the same position, and a new name is appended to all three lists.
				for (int index = 0; index < rsp.extraList.size(); ++index) {
					String name = (String)rsp.extraList.elementAt(index);
					if (AppConfig.extraList.contains(name)) {
						int position = AppConfig.extraList.indexOf(name);
						AppConfig.extraList.setElementAt(rsp.extraList.elementAt(index), position);
						AppConfig.extraValues.setElementAt(rsp.extraValues.elementAt(index), position);
						AppConfig.extraVersions.setElementAt(rsp.extraVersions.elementAt(index), position);
					} else {
						AppConfig.extraList.addElement(rsp.extraList.elementAt(index));
						AppConfig.extraValues.addElement(rsp.extraValues.elementAt(index));
						AppConfig.extraVersions.addElement(rsp.extraVersions.elementAt(index));
					}
				}

				// Only the reply's own vectors are cached, not the merged lists, and only for
				// languages 1 and 11.
				PacketBuffer buffer = new PacketBuffer();
				buffer.writeVector(rsp.extraList, 0);
				buffer.writeVector(rsp.extraValues, 1);
				buffer.writeVector(rsp.extraVersions, 2);
				byte[] saved = buffer.toByteArray();
				if (LocaleManager.language == 1) {
					PrefStore.getConfigStore().putBytes(65568, saved);
				} else if (LocaleManager.language == 11) {
					PrefStore.getConfigStore().putBytes(65569, saved);
				}

				applyBrowserConfig();
			}
		} catch (IOException e) {
			// An IOException skips the page refresh; other exceptions pass up to onResponse's
			// catch.
			return false;
		}

		try {
			if (this.navigator.pageStack.getPage(0) != null) {
				BrowserController.refreshCurrent();
				this.display.repaint();
			}
		} catch (Exception e) {
		}

		return true;
	}
}
