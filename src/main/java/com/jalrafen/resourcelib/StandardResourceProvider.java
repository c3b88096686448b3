/*
 * Keeps a local XML catalog and a media folder under a storage root, and turns each Resource
 * element of the catalog into an ExternalResource registered with the base provider. _initialize
 * creates the folders and fixes the paths. load then starts a background thread that parses any
 * saved catalog and asks the subclass for updates through updateAppContentList. When
 * availableAppContentItems sees a newer catalog version, or the provider is in debug mode,
 * getAppContentItem fetches it. appContentDownloaded passes the file to the subclass and, when
 * that returns true, parses the catalog again as an update. Purchased content is streamed from a
 * GetFile web service using the billing record's download token.
 */
package com.jalrafen.resourcelib;

import android.content.Context;

import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class StandardResourceProvider extends ExternalResourceProvider 
{
    /**
     * Holds the Version and Id read from the catalog root. Both are empty strings until a catalog
     * has been parsed, so the version comparison in availableAppContentItems has a non-null value
     * to compare against.
     */
    public class CatalogInfo
    {
        String _version;
        String _id;
        
        CatalogInfo()
        {
            clear();
        }
        
        void clear()
        {
            _version = "";
            _id = "";
        }
    }
    
    /**
     * Returns the live object rather than a copy, and _loadCatalog clears and refills it in place.
     */
    protected CatalogInfo getCatalogInfo()
    {
        return _catalogInfo;
    }
    
    private CatalogInfo _catalogInfo = new CatalogInfo();

    /**
     * Storage is set up before the provider reports itself initialized, so the catalog filename
     * and media folder that _load and _loadCatalog read are already set.
     */
    @Override
    protected void _initialize(String storageRootFolder) 
    {
        setupStorage(storageRootFolder);
        notifyProviderInitialized();
    }
    
    protected void setCatalogFilename(final String filename)
    {
        _catalogFilename = filename;
    }
    
    protected String getCatalogFilename()
    {
        return _catalogFilename;
    }
    
    private String _catalogFilename;
    
    protected void setMediaFolder(final String filename)
    {
        _mediaFolder = filename;
    }
    
    protected String getMediaFolder()
    {
        return _mediaFolder;
    }
    
    private String _mediaFolder;
    
    protected void setStorageLocation(final String location)
    {
        _storageLocation = location;
    }
    
    protected String getStorageLocation()
    {
        return _storageLocation;
    }
    
    private String _storageLocation;
    
    /**
     * For example, a root of "/sdcard/app", a provider folder "wop" and a media folder "media"
     * give a storage location "/sdcard/app/wop", a media folder "/sdcard/app/wop/media" and a
     * catalog file "/sdcard/app/wop/catalog". mkdirs returns false for a folder that already
     * exists, so each log line appears only when the folder is first created.
     */
    public void setupStorage(final String storageRootFolderName)
    {
        // The name is wrapped in slashes, but File(parent, child) still resolves the child under
        // the parent, and the absolute path drops the trailing separator.
        File folder = new File(storageRootFolderName, String.format("/%s/", getProviderRelativeRootFolderName()));
        if (folder.mkdirs()) 
        {
            getLogger().info("folder created: " + folder.getAbsolutePath());
        }     
        setStorageLocation(folder.getAbsolutePath());

        folder = new File(getStorageLocation(), String.format("/%s/", getProviderRelativeMediaFolderName()));
        if (folder.mkdirs()) 
        {
            getLogger().info("folder created: " + folder.getAbsolutePath());
        }     
        setMediaFolder(folder.getAbsolutePath());

        // do not allow media to show up in the gallery
        FileUtils.createNoMediaFile(getMediaFolder());

       // The catalog sits directly in the storage location, beside the media folder rather than
       // inside it.
       setCatalogFilename(new File(getStorageLocation(), "catalog").getAbsolutePath());
    }
    
    public abstract String getProviderRelativeRootFolderName();
    public abstract String getProviderRelativeMediaFolderName();
    
    @Override
    public void load() 
    {
        getLogger().info("loading");
        
        _load();
    }

    /**
     * Non-null while a load is running; the thread clears it when it finishes, and _load, shutdown
     * and applicationEnteredForeground read it to tell whether a load is in progress.
     */
    private Thread _loadThread;
    
    /**
     * A call made while the load thread is still running does nothing, so two loads started
     * through this method do not overlap.
     */
    private void _load() 
    {
        if (_loadThread == null)
        {
            _loadThread = new Thread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);  //  set priority for just this thread.
                    
                    // first, initialize the resources from the catalog if we have it
                    if ((new File(getCatalogFilename())).exists())
                    {
                        _loadCatalog(false);
                    }
                    
                    // second, get any updates
                    updateAppContentList();

                    // The field is cleared only after updateAppContentList returns, so a
                    // foreground event during that call does not request a second update.
                    _loadThread = null;
                }
            }, "load thread");

            _loadThread.start();
        }
    }
    
    /**
     * isUpdate is true only when the catalog was just downloaded. In that case earlier records for
     * the catalog's Id are deleted, and each resource notification carries the flag. Parser and
     * I/O errors are printed and swallowed, and notifyProviderLoadedContent is then not reached.
     */
    private void _loadCatalog(final boolean isUpdate) 
    {
        // this version of loadCatalog expects a local file
        File file = new File(getCatalogFilename());
        // A missing file returns without any notification.
        if (file.exists())
        {
            try 
            {
               DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
               Document doc = db.parse(file);
               // normalize merges adjacent text nodes, so getTagValue, which reads only the first
               // child node, gets the whole text of a tag.
               doc.getDocumentElement().normalize();
               
               Element body = doc.getDocumentElement();
               resetResources();
               
                _catalogInfo.clear();
                // getTagValue searches every descendant, so these take the first Version and Id in
                // document order, and the catalog's own tags must come before any Resource's Id.
                _catalogInfo._version = XMLUtils.getTagValue("Version", body);
                _catalogInfo._id = XMLUtils.getTagValue("Id", body);

                if (isUpdate)
                {
                    // if this was an update, we want to delete records created by any earlier version in this source
                    notifyProviderDeleteSourceRecords(_catalogInfo._id, false);
                }
                
               String catalogName = XMLUtils.getTagValue("Name", body);
               
               // Matches Resource elements at any depth, in document order.
               NodeList nodes = doc.getElementsByTagName("Resource");
    
               for (int index = 0; index < nodes.getLength(); index++)
               {
                    Node node = nodes.item(index);
    
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element elem = (Element) node;

                        // From here on, tag lookups search only inside this Resource element.
                        String sectionTitle = XMLUtils.getTagValue("SectionTitle", elem);
                        if (sectionTitle.length() <= 0)
                        {
                            sectionTitle = catalogName; // use the catalog name if no container title is supplied by the resource.
                        }
                        
                        ExternalResource resource = createResource(sectionTitle, this);
                        
                        // The catalog Id stored as the source id is later sent as the sid
                        // parameter when content is downloaded.
                        resource.setLocalFolder(_mediaFolder);
                        resource.setSourceId(_catalogInfo._id);
                        
                        String id = XMLUtils.getTagValue("Id", elem);
                        resource.setId(id);
                        resource.setAuthor(XMLUtils.getTagValue("Author", elem));
                        // The ImageUrl serves as the artwork link and is also passed as the
                        // product image when the resource is registered for purchase.
                        String url = XMLUtils.getTagValue("ImageUrl", elem);
                        ExternalResource.ContentLink content = resource.createContentLink();
                        content.setDownloadLink(url);
                        resource.setArtwork(content);

                        NodeList linkNodes = elem.getElementsByTagName("Link");
                        // The content link is built only when there is exactly one Link element;
                        // with zero or several, no content is set.
                        if (linkNodes != null && linkNodes.getLength() == 1)
                        {
                            Element linkNode = (Element) linkNodes.item(0);
                            content = resource.createContentLink();
                            
                            // DOM getAttribute returns an empty string for an absent attribute, so
                            // a missing size makes parseInt throw and is caught below, and a
                            // missing type ends up as "unknown".
                            String type = linkNode.getAttribute("type");
                            String size = linkNode.getAttribute("size");
                            String sLength = linkNode.getAttribute("length");
                            String link = linkNode.getAttribute("url");
                            
                            content.setMimeType(type);
                            content.setLength(sLength);
                            try
                            {
                                content.setSize(Integer.parseInt(size));
                            }
                            catch (NumberFormatException e)
                            {
                                // size is missing or not numeric; leave it unset
                            }
                            content.setDownloadLink(link);
                            
                            // Matching ignores case: audio/mpeg gives "Audio", EPUB or Mobipocket
                            // gives "eBook", and anything else, including an empty type, gives
                            // "unknown".
                            if (content.getMimeType().equalsIgnoreCase("audio/mpeg"))
                            {
                                resource.setResourceType("Audio");
                            }
                            else if (    content.getMimeType().equalsIgnoreCase("application/epub+zip")
                                       || content.getMimeType().equalsIgnoreCase("application/x-mobipocket-ebook"))
                            {
                                resource.setResourceType("eBook");
                                String link1 = content.getDownloadLink();
                                // On Kindle devices the link is switched to Mobipocket, and every
                                // ".epub" is replaced, so "books/john.epub" becomes
                                // "books/john.prc".
                                if (DeviceUtils.isKindleDevice())
                                {
                                    content.setMimeType("application/x-mobipocket-ebook");
                                    content.setDownloadLink(link1.replace(".epub", ".prc"));
                                }
                            }
                            else
                            {
                                resource.setResourceType("unknown");
                            }
                            
                            resource.setContent(content);
                        }
    
                        String sPreview = XMLUtils.getTagValue("Preview", elem);
                        if (sPreview.length() > 0)
                        {
                            content = resource.createContentLink();
                            content.setDownloadLink(sPreview);
                            content.setMimeType(resource.getContent().getMimeType());   // assume the preview and content are the same type.
                            resource.setPreview(content);
                        }

                        // Categories are split on commas and semicolons without trimming, so
                        // "Faith; Kids" gives "Faith" and " Kids"; the raw string is also kept as
                        // the tags.
                        ArrayList<String> categories = XMLUtils.getStringArrayFromList(XMLUtils.getTagValue("Categories", elem));
                        resource.addCategories(categories);

                        resource.setTags(XMLUtils.getTagValue("Categories", elem));

                        resource.setName(XMLUtils.getTagValue("Title", elem));
                        resource.setDescription(XMLUtils.getTagValue("Description", elem));
                        
                        String sku = XMLUtils.getTagValue("Sku", elem);
                        resource.setPurchaseSku(sku);

                        String showOnBuyPage = XMLUtils.getTagValue("ShowOnBuyPage", elem);
                        // Only "true", in any case, shows the product in the store; a missing tag
                        // reads as "" and counts as false.
                        boolean showInStore = showOnBuyPage.equalsIgnoreCase("true");
                        
                        // map the resource by id and, if it has a sku, register it as a purchasable product
                        mapResourceToId(resource, id);
                        // A resource with an empty Sku is mapped by id only and is neither
                        // purchasable nor registered as a product.
                        if (sku.length() > 0)
                        {
                            resource.setPurchasable(true);
                            mapResourceToSku(resource, sku);
                            
                            registerPurchasbleProduct(resource.getName(), resource.getDescription(), resource.getPurchaseSku(), url, showInStore);
                        }
                        
                        String sBibleLinks = XMLUtils.getTagValue("BibleLinks", elem);
                        resource.setBibleLocations(sBibleLinks);
                        
                        // Each resource is added and announced one at a time, and the
                        // loaded-content notice is sent once after the whole list.
                        addResource(resource);
                        notifyProviderResourceAvailable(resource, isUpdate);
                    }
               }
               notifyProviderLoadedContent();
            } 
            catch (ParserConfigurationException e) 
            {
               e.printStackTrace();
            } 
            catch (SAXException e) 
            {
               e.printStackTrace();
            } 
            catch (IOException e) 
            {
               e.printStackTrace();
            }
        }
    }
    
    @Override
    public void shutdown() 
    {
        getLogger().info("shutting down");
        
        // Copying the field into a local keeps the null check and interrupt on one reference, even
        // if the thread clears the field between them.
        Thread loadThread = _loadThread;
        if (loadThread != null)
        {
            loadThread.interrupt();
        }
    }

    @Override
    protected String getStorageRoot() 
    {
        return _storageLocation;
    }

    @Override
    public ExternalResource[] getResourcesForFilter(String filter) 
    {
        // The filter is ignored and every resource is returned.
        return getAllResources();
    }

    @Override
    public void handlePromoCodeEntry(final String promoCode, Context context) 
    {
    }

    /*
     * Download the resource.  Use the download token from the user's purchase to get it via our accounts web service.  
     * Can throw an exception if there is a error with the download or the resource is not found.
     */
    @Override
    public BufferedInputStream getResourceContentStream(final String id, ExternalResource resource, Product billingRecord, JSONObject jsonObject) throws ResourceProviderException 
    {
        // A resource and its billing record are both required before any request is built.
        if (resource == null || billingRecord == null)
        {
            throw new ResourceProviderException("Invalid Resource");
        }

        // verify the download token
        String downloadToken = billingRecord.getDownloadToken();
        if (downloadToken == null || downloadToken.isEmpty())
        {
            throw new ResourceProviderException("Error verifying purchase.");
        }

        // build our url
        String token = billingRecord.getDownloadToken();
        // For a token "abcXYZ", the path segment is "XYZ". The query carries the catalog Id as
        // sid, the SKU as iid and the content link as f, each encoded as a URL parameter.
        String sGetFileUrl = String.format("%s/%s?sid=%s&iid=%s&f=%s", 
                                            "https://files.example/wop/wopservice.svc/GetFile", // GetFile url 
                                            token.substring(3), // skip the token's three-character prefix
                                            NetworkUtils.urlParameterEncoder(resource.getSourceId()), 
                                            NetworkUtils.urlParameterEncoder(resource.getPurchaseSku()), 
                                            NetworkUtils.urlParameterEncoder(resource.getContent().getDownloadLink()));
    
        HttpURLConnection connection;
        try 
        {
            connection = NetworkUtils.createUrlConnection(sGetFileUrl, getUserAgent());
            connection.setRequestMethod("GET");
            connection.connect();
            // Any status other than 200 becomes an exception carrying the server's response
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                connection.getResponseMessage();
                throw new ResourceProviderException(connection.getResponseMessage());
            }

            // getContentLength returns -1 when the length is unknown. The File-Size header is then
            // used, and getHeaderFieldInt gives 0 when that header is absent or not numeric.
            int nFileSize = connection.getContentLength();
            if (nFileSize <= 0)
            {
                nFileSize = connection.getHeaderFieldInt("File-Size", 0);  // fall back to the File-Size header
            }
            resource.getContent().setSize(nFileSize);   // tell the resource how big the incoming file is.
            // The caller receives the open connection stream and is responsible for closing it.
            return new BufferedInputStream(connection.getInputStream());
        }
        catch (IOException e) 
        {
            throw new ResourceProviderException("Invalid Resource Request", e);
        } 
    }

    @Override
    public <T extends AppContentItem> void availableAppContentItems(List<T> items) 
    {
        // Only the first item is looked at. With catalog version "12", an item "13" is fetched and
        // an item "12" is skipped, unless debug mode forces the fetch.
        if (items != null && items.size() > 0)
        {
            AppContentItem item = items.get(0);
            if (isDebugMode() || !getCatalogInfo()._version.equalsIgnoreCase(item.getVersionString()))
            {
                getAppContentItem(item);
            }
        }
    }

    @Override
    public <T extends AppContentItem> void appContentDownloaded(T item, String fullPath) 
    {
        if (fullPath != null)
        {
            // currently the only AppItem we handle is a "catalog".  Handlers could be added here for other types of 
            // AppContentItems
            if (handleDownloadedAppItem(item, fullPath))
            {
                // The catalog is parsed again as an update on whatever thread delivers this
                // callback, not on the load thread.
                _loadCatalog(true);
            }
        }
    }

    @Override
    public void applicationEnteredForeground() 
    {
        // When a load is running, its thread calls updateAppContentList itself, so the update is
        // skipped here.
        if (_loadThread == null)
        {
            updateAppContentList();
        }
    }
    
    @Override
    public void applicationEnteredBackground() 
    {
        // not doing anything for now
    }

    public abstract void updateAppContentList();

    /**
     * Returning true tells appContentDownloaded to parse the file at getCatalogFilename again as
     * an updated catalog.
     */
    public abstract <T extends AppContentItem> boolean handleDownloadedAppItem(T appItem, String fullPath);
    
    @Override
    public void itemPurchased(Product billingRecord, final String transactionId)
    {
    }

    @Override
    public void handleUserSelectedPromoItem(ExternalResource resource, Context context) 
    {
    }
}
