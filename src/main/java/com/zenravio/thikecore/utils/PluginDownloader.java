/*
 * Resolves and installs server plugins over HTTP for the slug list built by the generate command.
 * processDownloads detects the loader and Minecraft version on the calling thread, then schedules
 * one asynchronous task that walks the slugs in order with a single shared HttpClient. Two slugs
 * go to downloadSpigotPlugin, which fetches a fixed Spiget resource id; every other slug is looked
 * up on the Modrinth API, filtered by loader and exact version. Each jar is written into the
 * parent of this plugin's data folder, and progress and failures are reported to the command
 * sender.
 */
package com.zenravio.thikecore.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenravio.thikecore.ThikeCore;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class PluginDownloader {

    /**
     * Spiget resource ids for the two slugs special-cased in processDownloads.
     */
    private static final int VAULT_SPIGOT_ID = 34315;
    private static final int ECOSHOPGUI_SPIGOT_ID = 69927;

    /**
     * Returns as soon as the task is scheduled; downloads finish later on a Bukkit async thread,
     * and pluginsToDownload is iterated there after this method has returned.
     */
    public static void processDownloads(ThikeCore plugin, CommandSender sender, List<String> pluginsToDownload) {
        // Intelligent Server Loader & Version Detection
        String serverName = Bukkit.getName().toLowerCase();
        // Stays bukkit when the server name contains none of the three markers; the checks run in
        // order, so a name containing both purpur and paper is treated as purpur.
        String loaderType = "bukkit";
        if (serverName.contains("purpur")) loaderType = "purpur";
        else if (serverName.contains("paper")) loaderType = "paper";
        else if (serverName.contains("spigot")) loaderType = "spigot";

        String rawVersion = Bukkit.getBukkitVersion(); // e.g., 1.21.11-R0.1-SNAPSHOT
        String baseVersion = rawVersion.split("-")[0]; // e.g., 1.21.11
        String mcVersion = baseVersion;

        // Clean up any trailing characters just in case
        Pattern pattern = Pattern.compile("^(\\d+\\.\\d+(?:\\.\\d+)?)");
        // Keeps only the leading two or three dot-separated number groups, so 1.21.11 stays whole
        // while any trailing text is dropped; if nothing matches, mcVersion keeps the split value.
        Matcher matcher = pattern.matcher(baseVersion);
        if (matcher.find()) mcVersion = matcher.group(1);

        // Standardize version number down to major release (e.g., 1.21.11 -> 1.21) for cross-platform plugin comparison
        String majorVersion = mcVersion;
        String[] parts = mcVersion.split("\\.");
        // A version with no dot leaves majorVersion equal to mcVersion; majorVersion is used only
        // by the Spiget compatibility check.
        if (parts.length >= 2) {
            majorVersion = parts[0] + "." + parts[1];
        }

        sender.sendMessage(ChatColor.AQUA + "🔍 Detected Loader: " + ChatColor.YELLOW + loaderType.toUpperCase() + ChatColor.AQUA + " | Cleaned Target Version: " + ChatColor.YELLOW + mcVersion);

        // Effectively final copies are needed for the lambda to capture them; the config is read
        // here, before the async task starts.
        final String finalLoader = loaderType;
        final String finalMajorVersion = majorVersion;
        final String finalMcVersion = mcVersion;
        final String userAgent = plugin.getConfig().getString("settings.user-agent", "ThikeCore-Downloader");
        final String modrinthApi = plugin.getConfig().getString("settings.modrinth-api", "https://api.modrinth.com/v2");

        // Run network operations async off the primary server thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Redirect.NORMAL lets a download URL that answers with a redirect be followed, so the
            // status checks below see the final response.
            HttpClient client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();

            for (String slug : pluginsToDownload) {
                try {
                    // CASE A: Resource is located on SpigotMC
                    if (slug.equalsIgnoreCase("vaultunlocked")) {
                        sender.sendMessage(ChatColor.GRAY + "Checking SpigotMC for: " + ChatColor.WHITE + "Vault...");
                        downloadSpigotPlugin(plugin, sender, client, "Vault", VAULT_SPIGOT_ID, false, finalMcVersion, finalMajorVersion, userAgent);
                        continue;
                    }

                    if (slug.equalsIgnoreCase("economyshopgui")) {
                        sender.sendMessage(ChatColor.GRAY + "Checking SpigotMC for: " + ChatColor.WHITE + "EconomyShopGUI...");
                        downloadSpigotPlugin(plugin, sender, client, "EconomyShopGUI", ECOSHOPGUI_SPIGOT_ID, true, finalMcVersion, finalMajorVersion, userAgent);
                        continue;
                    }

                    // CASE B: Resource is located on Modrinth
                    sender.sendMessage(ChatColor.GRAY + "Checking Modrinth for: " + ChatColor.WHITE + slug + "...");
                    
                    // Builds loaders and game_versions as JSON array strings such as ["paper"] and
                    // ["1.21.11"], then URL-encodes them for the query; the exact version is used
                    // here, not the major one.
                    String loadersRaw = "[\"" + finalLoader + "\"]";
                    String gameVersionsRaw = "[\"" + finalMcVersion + "\"]";
                    
                    String encodedLoaders = URLEncoder.encode(loadersRaw, StandardCharsets.UTF_8);
                    String encodedGameVersions = URLEncoder.encode(gameVersionsRaw, StandardCharsets.UTF_8);
                    
                    // The slug is appended unencoded, so URI.create throws for a slug that is not
                    // a valid path segment, and that lands in the catch below.
                    URI requestUri = URI.create(modrinthApi + "/project/" + slug + "/version?loaders=" + encodedLoaders + "&game_versions=" + encodedGameVersions);
                    
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(requestUri)
                            .header("User-Agent", userAgent)
                            .GET()
                            .build();

                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    if (response.statusCode() != 200) {
                        sender.sendMessage(ChatColor.RED + "⚠️ Could not resolve versioning for: " + ChatColor.YELLOW + slug + ChatColor.GRAY + " (API Code: " + response.statusCode() + ")");
                        continue;
                    }

                    // A body that is not a JSON array makes getAsJsonArray throw, which is
                    // reported through the catch block.
                    JsonArray versionsArray = JsonParser.parseString(response.body()).getAsJsonArray();
                    if (versionsArray.isEmpty()) {
                        sender.sendMessage(ChatColor.GOLD + "⚠️ Warning: No compatible version found on Modrinth for " + ChatColor.YELLOW + slug + ChatColor.GOLD + " running " + finalLoader + " (" + finalMcVersion + ").");
                        continue;
                    }

                    // Only the first returned version and its first file are used; the code treats
                    // that entry as the one to install.
                    JsonObject latestVersion = versionsArray.get(0).getAsJsonObject();
                    JsonArray filesArray = latestVersion.getAsJsonArray("files");
                    
                    if (filesArray.isEmpty()) {
                        sender.sendMessage(ChatColor.RED + "❌ Asset file array missing for target artifact slug: " + slug);
                        continue;
                    }

                    JsonObject primaryFile = filesArray.get(0).getAsJsonObject();
                    String downloadUrl = primaryFile.get("url").getAsString();
                    String fileName = primaryFile.get("filename").getAsString();

                    // Made absolute and normalized so the prefix check two lines down compares
                    // paths in the same form.
                    Path pluginsDir = plugin.getDataFolder().getParentFile().toPath().toAbsolutePath().normalize();
                    Path targetPath = pluginsDir.resolve(fileName).normalize();
                    // Rejects a file name from the API that normalizes to a location outside the
                    // plugins folder, such as one with ../ segments, or to the folder itself.
                    if (!targetPath.startsWith(pluginsDir) || targetPath.equals(pluginsDir)) {
                        sender.sendMessage(ChatColor.RED + "❌ Invalid asset file name for target artifact slug: " + slug);
                        continue;
                    }

                    sender.sendMessage(ChatColor.LIGHT_PURPLE + "📥 Downloading Modrinth asset: " + ChatColor.WHITE + fileName + "...");

                    HttpRequest downloadRequest = HttpRequest.newBuilder()
                            .uri(URI.create(downloadUrl))
                            .header("User-Agent", userAgent)
                            .GET()
                            .build();

                    HttpResponse<InputStream> downloadResponse = client.send(downloadRequest, HttpResponse.BodyHandlers.ofInputStream());
                    // Only 200 counts as success here, while the Spigot path also accepts 201;
                    // REPLACE_EXISTING overwrites a jar with the same name.
                    if (downloadResponse.statusCode() == 200) {
                        try (InputStream is = downloadResponse.body()) {
                            Files.copy(is, targetPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                        sender.sendMessage(ChatColor.GREEN + "✅ Successfully deployed: " + ChatColor.YELLOW + fileName);
                    } else {
                        // The unread stream is closed so the connection is released before the
                        // next slug.
                        downloadResponse.body().close();
                        sender.sendMessage(ChatColor.RED + "❌ Stream connection dropped during transfer of: " + fileName);
                    }
                } catch (Exception e) {
                    // Any exception, including a field missing from the JSON, is caught per slug,
                    // so the loop goes on to the remaining slugs.
                    sender.sendMessage(ChatColor.RED + "🚨 Critical Exception handling package artifact matching: " + slug);
                    e.printStackTrace();
                }
            }
            sender.sendMessage(ChatColor.GREEN + "✨ " + ChatColor.BOLD + "ThikeCore matrix installation batch processing complete!");
        });
    }

    /**
     * Downloads one Spiget resource into name.jar in the plugins folder. With checkVersion set it
     * first fetches the resource metadata and returns early on a non-200 reply or when no tested
     * version matches; failures are reported to the sender, not thrown.
     */
    private static void downloadSpigotPlugin(ThikeCore plugin, CommandSender sender, HttpClient client, String name, int resourceId, boolean checkVersion, String exactVersion, String majorVersion, String userAgent) {
        String spigetApi = plugin.getConfig().getString("settings.spiget-api", "https://api.spiget.org/v2");
        try {
            // Validate versions via Spiget API metadata if flag is toggled
            if (checkVersion) {
                HttpRequest infoReq = HttpRequest.newBuilder()
                        .uri(URI.create(spigetApi + "/resources/" + resourceId))
                        .header("User-Agent", userAgent)
                        .GET()
                        .build();
                HttpResponse<String> infoRes = client.send(infoReq, HttpResponse.BodyHandlers.ofString());
                if (infoRes.statusCode() != 200) {
                    sender.sendMessage(ChatColor.RED + "⚠️ Failed to verify SpigotMC versions for: " + name);
                    return;
                }
                JsonObject infoObj = JsonParser.parseString(infoRes.body()).getAsJsonObject();
                boolean compatible = false;
                if (infoObj.has("testedVersions")) {
                    JsonArray tested = infoObj.getAsJsonArray("testedVersions");
                    // With exactVersion 1.21.11 and majorVersion 1.21, a tested entry of 1.21.11
                    // or 1.21 matches directly, and any entry X where 1.21.11 starts with X. also
                    // matches; an entry of 1.20 does not.
                    for (JsonElement v : tested) {
                        String ver = v.getAsString();
                        // Match if exact build version, major range matches, or grouping aligns
                        if (exactVersion.equals(ver) || majorVersion.equals(ver) || exactVersion.startsWith(ver + ".")) {
                            compatible = true;
                            break;
                        }
                    }
                } else {
                    compatible = true; // Fallback true if no matrix defined
                }
                if (!compatible) {
                    sender.sendMessage(ChatColor.GOLD + "⚠️ Warning: No compatible version found on SpigotMC for " + ChatColor.YELLOW + name + ChatColor.GOLD + " running " + exactVersion + ".");
                    return;
                }
            }

            sender.sendMessage(ChatColor.LIGHT_PURPLE + "📥 Downloading SpigotMC asset: " + ChatColor.WHITE + name + ".jar...");
            HttpRequest downloadReq = HttpRequest.newBuilder()
                    .uri(URI.create(spigetApi + "/resources/" + resourceId + "/download"))
                    .header("User-Agent", userAgent)
                    .GET()
                    .build();

            HttpResponse<InputStream> downloadRes = client.send(downloadReq, HttpResponse.BodyHandlers.ofInputStream());
            // The file name comes from the name argument, not the response, so the jar always
            // lands as name.jar and replaces any existing one.
            if (downloadRes.statusCode() == 200 || downloadRes.statusCode() == 201) {
                File destination = new File(plugin.getDataFolder().getParentFile(), name + ".jar");
                try (InputStream is = downloadRes.body()) {
                    Files.copy(is, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                sender.sendMessage(ChatColor.GREEN + "✅ Successfully deployed: " + ChatColor.YELLOW + name + ".jar");
            } else {
                downloadRes.body().close();
                sender.sendMessage(ChatColor.RED + "❌ Transfer failed for SpigotMC resource: " + name + " (HTTP " + downloadRes.statusCode() + ")");
            }
        } catch (Exception e) {
            // Exceptions stay inside this method, so processDownloads continues with its next
            // slug.
            sender.sendMessage(ChatColor.RED + "🚨 Critical Exception downloading SpigotMC resource: " + name);
            e.printStackTrace();
        }
    }
}
