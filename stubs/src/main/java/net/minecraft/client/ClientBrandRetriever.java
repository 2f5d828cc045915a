// Stand-in for Minecraft's ClientBrandRetriever: the client's brand, which Fabric Loader makes "fabric".
package net.minecraft.client;

public class ClientBrandRetriever {
    public static String getClientModName() {
        return "fabric";
    }
}
