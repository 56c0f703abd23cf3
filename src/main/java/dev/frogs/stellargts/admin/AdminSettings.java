/*
 * Loads admin.yml into per-feature switches and two time limits; defaults() returns the matching
 * starter text.
 */
package dev.frogs.stellargts.admin;

import dev.frogs.stellargts.config.SimpleYaml;

import java.nio.file.Path;

public record AdminSettings(boolean enabled,boolean settings,boolean moderation,boolean finance,boolean recovery,int lifetime,int confirmSeconds){
 /**
  * Out-of-range times are clamped, not rejected: a session of 30 seconds becomes 60, and a
  * confirmation of 300 seconds becomes 180.
  */
 public static AdminSettings load(Path root){SimpleYaml y=SimpleYaml.read(root.resolve("admin.yml"));return new AdminSettings(y.bool("enabled",true),y.bool("settings-editor",true),y.bool("moderation",true),y.bool("financial-tools",true),y.bool("recovery-tools",true),Math.clamp(y.integer("session-seconds",900),60,3600),Math.clamp(y.integer("confirmation-seconds",90),15,180));}
 public static String defaults(){return"# Every action also requires its server-side permission node.\nenabled: true\nsettings-editor: true\nmoderation: true\nfinancial-tools: true\nrecovery-tools: true\nsession-seconds: 900\nconfirmation-seconds: 90\n";}
}
